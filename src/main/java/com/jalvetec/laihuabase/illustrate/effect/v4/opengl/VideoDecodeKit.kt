/*
 * Decodes the video track of a file with MediaCodec on a background executor, converts each output
 * frame from YUV into one shared ARGB bitmap, and publishes it with its presentation time in
 * microseconds, paced to wall-clock time. initVideo opens the extractor and configures the
 * decoder, start starts the codec from READY and submits run, and run loops feeding samples and
 * draining frames until mDecodeFlag is cleared. The control methods only change CURRENT_STATUS and
 * the flags under mOperationLock, and the loop reads them at the top of each pass through
 * checkPause and performOperation. Seeks share the extractor with the loop under mSeekLock, and
 * getFrame decodes one exact frame after stopping the loop.
 */
package com.jalvetec.laihuabase.illustrate.effect.v4.opengl

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.laihuabase.render.getTAG
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.YuvToRgbConverter
import com.linx.mediakit.getMime
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 播放速度只能通过编码视频时候确定，这里提供帧率的查询接口，但是不提供编辑接口
 */
class VideoDecodeKit(val context: Context, var path: String) : Runnable {

    var timeUpdateCallback: ((Long) -> Boolean)? = null
    private var mediaMetadataRetriever: MediaMetadataRetriever? = null
    private var mBitmap: Bitmap? = null
    /**
     * Taken from the track format in initVideo; they also size mBitmap, so every converted frame
     * has the video's coded dimensions.
     */
    private var mVideoWidth = 0
    private var mVideoHeight = 0
    private var mCostTime = 0L
    private var mDecoder: MediaCodec? = null
    private var mVideoRotation = 0
    private var yuvConver: YuvToRgbConverter? = null
    /**
     * Set when run begins and cleared by release.
     */
    private var mDecodeStarted = false
    /**
     * Set once the end-of-stream flag has been queued to the decoder; while true no input buffer
     * is requested. A seek flush or the rebuild after a stop clears it.
     */
    private var mInputEOS = false
    /**
     * Set when an output buffer carries the end-of-stream flag; the next pass then pauses instead
     * of draining output.
     */
    private var mOutputEOS = false

    /**
     * Duration of one frame in microseconds, 1_000_000 / mVideoFPS, so 24 fps gives 41666. It is
     * the closeness limit for seeks and, divided by 1000, the longest sleep between frames.
     */
    private var mFrameTime: Long? = -1
    /**
     * Set by release and checked by start, seekTo and restart so that work is not scheduled on
     * released codec objects; updateResource clears it again.
     */
    private val mIsRelease = AtomicBoolean(false)
    /**
     * Budget in milliseconds for the wait loops: each pass sleeps 2 ms and adds 2, so a wait gives
     * up after about 500 passes, roughly one second.
     */
    private val mDestoryTime = 1000

    /**
     * Extractor time in microseconds of the latest seek target; the loop uses it to rebase the
     * clock once the seek takes effect.
     */
    private var mSeekTime = AtomicLong(0)
    /**
     * True from a seek request until the loop reads its next input sample; while set, each pass
     * flushes the decoder and sleepRender drops decoded frames.
     */
    @Volatile
    private var mIsSeeked = AtomicBoolean(false)

    /**
     * False while run is executing. It starts true so the first start submits at once, and the
     * stop, finish, restart, start and getFrame waits poll it to learn that the loop has left.
     */
    @Volatile
    private var mIsRunnableFinish = AtomicBoolean(true)
    /**
     * Serialises use of the extractor between the seek methods on caller threads and the loop
     * reading the next sample.
     */
    private val mSeekLock = Object()

    /**
     * Set by reset after a stop and consumed by the next run.
     */
    private var mIsSeekToStartPosition = AtomicBoolean(false)
    /**
     * Wall-clock millisecond at which presentation time zero counts as shown, or -1 before the
     * loop starts and after reset or release. A frame is due at this value plus its pts in
     * milliseconds.
     */
    @Volatile
    private var mStartTimeForSync = -1L

    /**
     * Filled by each dequeueOutputBuffer call; its presentationTimeUs is the playback position
     * read by getCurTimeStamp.
     */
    private var mBufferInfo: MediaCodec.BufferInfo? = MediaCodec.BufferInfo()

    private var mediaExtractor: MediaExtractor? = MediaExtractor()

    /**
     * The loop in run continues only while this is true; stop, finish, restart, destory and
     * updateResource clear it.
     */
    @Volatile
    private var mDecodeFlag = AtomicBoolean(true)
    /**
     * Used when the track format has no readable frame rate.
     */
    private var mVideoFPS = 24

    /**
     * checkPause waits on mPauseLock while this is true; cancelPause and resume clear it and
     * notify the waiter.
     */
    @Volatile
    private var mPauseFlag = AtomicBoolean(false)
    private val mPauseLock = java.lang.Object()
    /**
     * Guards every change of CURRENT_STATUS together with the flags set alongside it.
     */
    private val mOperationLock = Object()

    /**
     * Values of CURRENT_STATUS: READY after construction or updateResource, DECODINIG once run
     * starts, PAUSE from pause or at end of stream, STOP from stop or restart, FINISH from destory
     * or updateResource. In FINISH, start and seekTo only log.
     */
    companion object {
        const val DECODE_STATUS_READY = 1
        const val DECODE_STATUS_PAUSE = 2
        const val DECODE_STATUS_DECODINIG = 3
        const val DECODE_STATUS_STOP = 4
        const val DECODE_STATUS_FINISH = 5
    }


    /**
     * Dequeue timeout in microseconds, 100 ms, so a pass with no buffers ready waits about 200 ms
     * in its two dequeues.
     */
    private val TIMEOUT_USEC: Long = 100000

    @Volatile
    private var CURRENT_STATUS = DECODE_STATUS_READY

    val FPS: Int
        get() = mVideoFPS
    val videoWidth: Int
        get() = mVideoWidth
    val videoHeight: Int
        get() = mVideoHeight


    val currentStatus: Int
        get() = CURRENT_STATUS
    val videoRation: Int
        get() = mVideoRotation
    val frameDecodeCostTime: Long
        get() = mCostTime

    private var mRestartFlag = false
    /**
     * Only stores the flag that isEnableRestart reads back.
     */
    fun enableRestart(enable: Boolean) {
        mRestartFlag = enable
    }
    val isEnableRestart: Boolean
        get() = mRestartFlag
    val isPause: Boolean
        get() = mPauseFlag.get()
    val isStarted: Boolean
        get() = mDecodeStarted

    /**
     * Because initVideo runs here, a path without a video track makes construction throw
     * IllegalStateException.
     */
    init {
        initVideo()
        JalvetecLogger.i("", "=========创建新对象VideoDecodeKit")
    }

    private val compositeDisposable = CompositeDisposable()
    private val outputReadyPublisher = PublishSubject.create<Pair<Long, Bitmap>>()

    /**
     * Each frame is the pts in microseconds paired with the same mBitmap instance, which the next
     * decoded frame overwrites and release recycles. Subscriptions go into compositeDisposable, so
     * release disposes them.
     */
    fun onBufferReady(): Observable<Pair<Long, Bitmap>> {
        return outputReadyPublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    /**
     * Does nothing for the same path. Otherwise, on a common executor thread, it ends the loop
     * with FINISH, polls with no time limit until run has returned, then opens the new path
     * through initVideo and starts again from READY.
     */
    @Deprecated("不主张使用")
    fun updateResource(updatePath: String) {
        if (updatePath == path) {
            return
        } else {
            //安全的退出读取视频文件的线程
            ExecutorServiceManager.newInstance().getCommonExecutor().execute {
                synchronized(mOperationLock) {
                    mDecodeFlag.set(false)
                    CURRENT_STATUS = DECODE_STATUS_FINISH
                    cancelPause()
                }
                while (!mIsRunnableFinish.get()) {
                    Thread.sleep(2)
                }
                synchronized(mOperationLock) {
                    path = updatePath
                    // The loop released everything on FINISH, so a fresh extractor is opened.
                    mIsRelease.set(false)
                    mediaExtractor?.release()
                    mediaExtractor = MediaExtractor()
                    //重置各种参数
                    initVideo()
                    CURRENT_STATUS = DECODE_STATUS_READY
                    start()
                }
            }
        }
    }

    /**
     * Opens path, selects the first track whose MIME contains "video" and throws if none exists.
     * Rotation is read only from API 23 on, and the frame rate keeps the current mVideoFPS when
     * absent or unreadable. The decoder is configured without an output surface and asked for
     * YUV420Flexible so frames come back as Images that yuvConver can convert; it is configured
     * but not started, which start or run do.
     */
    fun initVideo() {
        mediaExtractor?.setDataSource(path)
        var videoFormat: MediaFormat ?= null
        for (index in 0 until mediaExtractor!!.trackCount) {
            val format = mediaExtractor!!.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.contains("video") == true) {
                mediaExtractor?.selectTrack(index)
                videoFormat = format
                break
            }
        }
        if (videoFormat == null) throw IllegalStateException("video format is null")
        // 获取视频旋转角度
        if (videoFormat.containsKey(MediaFormat.KEY_ROTATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mVideoRotation = videoFormat.getInteger(MediaFormat.KEY_ROTATION)
        }
        JalvetecLogger.d("视频旋转角度${mVideoRotation}")
        mVideoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
        mVideoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
        if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            val fps = try {
                videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
            } catch (e: Exception) {
                e.printStackTrace()
                -1
            }
            if (fps != -1) {
                mVideoFPS = fps
            }
        } else {
            JalvetecLogger.e("视频没有帧数，默认设置$mVideoFPS")
        }
        // Integer division: 30 fps gives 33333 µs, and a rate above one million would give 0.
        mFrameTime = 1000 * 1000L / mVideoFPS
        // 创建图像对象
        mBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888)
        JalvetecLogger.d("视频旋转角度${mVideoRotation}，帧数${mVideoFPS}")
        yuvConver = YuvToRgbConverter(context)
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        val mime = videoFormat.getMime()
        // 创建视频解码
        mDecoder = MediaCodec.createDecoderByType(mime).apply {
            configure(videoFormat, null, null, 0)
        }
        // Recreated for the current path on every call; release frees it.
        mediaMetadataRetriever?.release()
        mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever!!.setDataSource(path)
    }

    /**
     * Returns a sample time near time in microseconds: it seeks to the previous sync sample, then
     * advances at most maxRange samples, keeping whichever is nearer and returning early once
     * within one frame. Example at 24 fps: time 1000000, sync 900000, next samples 941667 (58333
     * away, keep going) and 983333 (16667 ≤ 41666), so 983333 is returned. The extractor is left
     * after that sample, so callers seek again.
     */
    private fun getExactFrameTime(time: Long, maxRange: Int = 2): Long? {
        //往前定位关键帧
        mediaExtractor?.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var prevSyncTime = mediaExtractor?.sampleTime
        var count = 0
        while (count < maxRange) {
            //mediaExtractor.advance()，调用这个方法之后返回true，readSampleData读取到0 ，getSampleTime返回-1，表示结束了
            //若读取失败 readSampleData为-1 getSampleTime也是-1
            mediaExtractor?.advance()
            val nextTime = mediaExtractor?.sampleTime
            //描述结束标记，如果采不到结束循环
            if (nextTime == -1L) {
                count = maxRange
            } else {
                count++
                prevSyncTime = minDifferenceValue(time, prevSyncTime, nextTime)
                if (Math.abs(prevSyncTime - time) <= mFrameTime!!) {
                    JalvetecLogger.i("", "循环次数count=$count=======seek查询到的最接近的seek时间戳")
                    return prevSyncTime
                }
            }
        }
        return prevSyncTime
    }

    /**
     * Returns whichever of one and two is nearer to time, choosing two on a tie; a null argument
     * throws from the !! operators and is rethrown.
     */
    private fun minDifferenceValue(time: Long, one: Long?, two: Long?): Long {
        try {
            return if (Math.abs(time - one!!) < Math.abs(time - two!!)) one!! else two!!
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Returns false while a seek is pending so the frame is dropped. Otherwise it sleeps until the
     * frame's pts is due, at most one frame. Example at 24 fps: origin 100 ms ago and pts 150 ms
     * give 50 ms, capped to 41 ms.
     */
    private fun sleepRender(): Boolean {
        if (mIsSeeked.get()) {
            return false
        }
        var passTime = System.currentTimeMillis() - mStartTimeForSync
        val curTime = getCurTimeStamp()
        // A late frame moves the origin so that frame counts as on time; later frames are then
        // paced from here instead of being sent at once to catch up. With pts 80 ms and 100 ms
        // elapsed, the sleep is 0.
        if (curTime < passTime) {
            mStartTimeForSync = System.currentTimeMillis() - curTime
            passTime = curTime
        }
        // 等待时间最多一帧
        var sleepTime = curTime - passTime
        if (sleepTime > mFrameTime!! / 1000) {
            sleepTime = mFrameTime!! / 1000
        }
        Thread.sleep(sleepTime)
        return true
    }

    /**
     * Blocks the loop while paused. On waking, the origin is moved to now minus the current pts so
     * the paused time is not counted as elapsed playback.
     */
    private fun checkPause() {
        if (mPauseFlag.get()) {
            synchronized(mPauseLock) {
                while (mPauseFlag.get()) {
                    mPauseLock.wait()
                }
                //若获得锁后已不处于暂停状态，则重置开始时间
                if (mStartTimeForSync != -1L) {
                    mStartTimeForSync = System.currentTimeMillis() - getCurTimeStamp()
                }
            }
        }
    }

    /**
     * Last dequeued pts in milliseconds, or 0 when mBufferInfo is null.
     */
    private fun getCurTimeStamp(): Long {
        val buffer = mBufferInfo ?: return 0
        return buffer.presentationTimeUs / 1000
    }

    /**
     * Starts the codec only from READY, rejects PAUSE, DECODINIG and FINISH, and lets STOP through
     * so a stopped decoder is scheduled again without a second codec start.
     */
    fun start() {
        if (mIsRelease.get()) {
            JalvetecLogger.i(getTAG(), "====非法操作，当前解码器已经被释放，无法开启正常解码")
            return
        }
        synchronized(mOperationLock) {
            if (CURRENT_STATUS == DECODE_STATUS_FINISH) {
                JalvetecLogger.i(getTAG(), "====非法操作，当前解码器已经被释放，无法正常解码")
                return
            }
            if (CURRENT_STATUS == DECODE_STATUS_READY) {
                mDecoder?.start()
            }
            if (CURRENT_STATUS == DECODE_STATUS_PAUSE || CURRENT_STATUS == DECODE_STATUS_DECODINIG) {
                JalvetecLogger.i(getTAG(), "====非法操作，无法再次开启解码，当前解码器已处于正常工作状态")
                return
            }
        }
        // Waits about one second for a previous run to return before submitting this object to the
        // decode executor; if it is still running, nothing is submitted.
        ExecutorServiceManager.newInstance().getCommonExecutor().execute {
            var index = 0
            while (!mIsRunnableFinish.get()) {
                if (index > mDestoryTime) {
                    JalvetecLogger.i(getTAG(), "====非法操作，当前解码器已处于正常工作状态，无法开启新的解码事件对象")
                    return@execute
                }
                Thread.sleep(2)
                index += 2
            }
            ExecutorServiceManager.newInstance().getDecodeOrEncodeExecutor().execute(this@VideoDecodeKit)
        }
    }

    /**
     * Each pass: wait out a pause, leave on STOP or FINISH, rebuild after a stop, flush on a
     * pending seek, feed at most one sample and drain at most one output buffer.
     */
    override fun run() {
        mDecodeStarted = true
        mDecodeFlag.set(true)
        mIsRunnableFinish.set(false)
        synchronized(mOperationLock) {
            CURRENT_STATUS = DECODE_STATUS_DECODINIG
        }
        while (mDecodeFlag.get()) {

            checkPause()
            // True only after reset or release has run for STOP or FINISH, so the runnable is
            // marked done before returning.
            if (performOperation()) {
                mIsRunnableFinish.set(true)
                return
            } else {

                // Set by reset() after a stop. The extractor and decoder are rebuilt through
                // initVideo so decoding restarts from the beginning, or from a seek requested since
                // the stop. The decoder is started here
                // because start() only starts it in the READY state.
                if (mIsSeekToStartPosition.get()) {
                    mIsSeekToStartPosition.set(false)
                    mediaExtractor?.release()
                    mDecoder?.stop()
                    mDecoder?.release()
                    mBufferInfo = MediaCodec.BufferInfo()
                    mediaExtractor = MediaExtractor()
                    initVideo()
                    mDecoder?.start()
                    mInputEOS = false
                    mOutputEOS = false
                    synchronized(mSeekLock) {
                        if (mIsSeeked.get()) {
                            mediaExtractor?.seekTo(mSeekTime.get(), MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                        }
                    }
                }
                // The first pass after start or reset starts the clock at now.
                if (mStartTimeForSync == -1L) {
                    mStartTimeForSync = System.currentTimeMillis()
                }
                // Repeats on each pass until the next input sample clears mIsSeeked.
                if (mIsSeeked.get()) {
                    // Frames and an end of stream queued before the seek are dropped from the decoder.
                    mDecoder?.flush()
                    mInputEOS = false
                    mOutputEOS = false
                }
                // Read before this pass's output, so the pause happens on the pass after the
                // end-of-stream buffer is released.
                var sawEOS = mOutputEOS

                // -1 skips the input step once end of stream has been queued.
                val inIndex: Int = if (mInputEOS) -1 else mDecoder!!.dequeueInputBuffer(TIMEOUT_USEC)
                if (inIndex >= 0) {
                    val inputBuffer: ByteBuffer? = mDecoder?.getInputBuffer(inIndex)
                    if (inputBuffer != null) {
                        synchronized(mSeekLock) {
                            // The first sample after a seek rebases the clock so the seek target
                            // maps to now; mSeekTime is in microseconds, hence the division by
                            // 1000.
                            if (mIsSeeked.get()) {
                                mIsSeeked.set(false)
                                mStartTimeForSync = System.currentTimeMillis() - mSeekTime.get() / 1000
                            }
                            val sampleTime = mediaExtractor!!.sampleTime
                            val sampleSize = mediaExtractor!!.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no more samples, so an empty
                            // end-of-stream buffer is queued.
                            if (sampleSize < 0) {
                                mDecoder?.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                mInputEOS = true
                            } else {
                                mDecoder?.queueInputBuffer(inIndex, 0, sampleSize, sampleTime, 0)
                                //音视频同时解析的时候，虽然音视频轨道分别也有时间轴，但是代表的是当前轨道中该帧所在的时间位置
                                mediaExtractor?.advance()
                            }
                        }
                    }
                }
                // At end of output the loop pauses itself rather than finishing. seekTo wakes it
                // and its flush clears both end-of-stream flags; resume alone leaves mOutputEOS
                // set, so the loop pauses again on the next pass.
                if (sawEOS) {
                    pause()
                } else {
                    val outIndex = mDecoder!!.dequeueOutputBuffer(mBufferInfo!!, TIMEOUT_USEC)
                    if (outIndex >= 0) {
                        // Empty buffers, such as the end-of-stream one, yield no image and publish
                        // nothing.
                        val image: Image? = if (mBufferInfo!!.size != 0) mDecoder?.getOutputImage(outIndex) else null
                        if (image != null) {
                            yuvConver?.yuvToRgb(image, mBitmap!!)
                            mBitmap?.let {
                                mCurrPts = mBufferInfo!!.presentationTimeUs
                                // Timestamp is stored before pacing so the published pair matches
                                // the converted frame.
                                val rendered = sleepRender()
                                if (rendered) {
                                    outputReadyPublisher.onNext(Pair(mCurrPts, it))
                                } else {
                                    JalvetecLogger.i("", "====由于seek，丢弃本帧数据")
                                }
                            }
                        }
                        // The buffer goes back to the codec whether or not a frame was published.
                        mDecoder?.releaseOutputBuffer(outIndex, mBufferInfo!!.size != 0)
                        if (mBufferInfo!!.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            mOutputEOS = true
                        }
                    }
                }
            }
        }
        // Reached when the flag was cleared between checks; this applies any STOP reset or FINISH
        // release before the runnable is marked done.
        performOperation()
        mIsRunnableFinish.set(true)
    }

    /**
     * Presentation time in microseconds of the last dequeued output buffer, published with each
     * frame.
     */
    private var mCurrPts = 0L

    /**
     * Runs reset for STOP or release for FINISH and returns true so run leaves; for any other
     * status it returns false and decoding continues.
     */
    private fun performOperation(): Boolean {
        synchronized(mOperationLock) {
            when (CURRENT_STATUS) {
                DECODE_STATUS_STOP -> reset()
                DECODE_STATUS_FINISH -> release()
                else -> return false
            }
        }
        return true
    }

    /**
     * Leaves the codec and extractor in place; the next run rebuilds them, and with mSeekTime
     * zeroed and any pending seek dropped it decodes from the beginning.
     */
    private fun reset() {
        mStartTimeForSync = -1L
        mIsSeekToStartPosition.set(true)
        mIsSeeked.set(false)
        mSeekTime.set(0)
    }

    /**
     * Positions the extractor near time in microseconds and marks the seek pending for the loop,
     * then wakes a paused loop into DECODINIG or restarts a stopped one.
     */
    fun seekTo(time: Long) {
        if (mIsRelease.get()) {
            JalvetecLogger.i(getTAG(), "====非法操作，当前解码器对象已经释放")
            return
        }
        synchronized(mSeekLock) {
            mIsSeeked.set(true)
            var targetTime = time
            getExactFrameTime(time)!!.let {
                if (it == -1L) {
                    targetTime = time
                } else {
                    targetTime = it
                }
            }
            mediaExtractor?.seekTo(targetTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            mSeekTime.set(targetTime)
        }

        synchronized(mOperationLock) {
            when (CURRENT_STATUS) {
                DECODE_STATUS_PAUSE -> {
                    CURRENT_STATUS = DECODE_STATUS_DECODINIG
                    cancelPause()
                }
                // The rebuild in the restarted run re-applies this seek because mIsSeeked stays
                // set.
                DECODE_STATUS_STOP -> restart()
                DECODE_STATUS_FINISH -> {
                    JalvetecLogger.i(getTAG(), "====非法操作，当前解码器对象已经释放")
                    return
                }
                else -> {

                }
            }
        }
    }

    @Throws(InterruptedException::class)
    fun getFrame(time: Long) {
        stop()
        var index = 0
        while (!mIsRunnableFinish.get()) {
            if (index > mDestoryTime) {
                JalvetecLogger.i("", "=====stop()=停止解码失败")
                return
            }
            Thread.sleep(2)
            index += 2
        }
        var targetTime = time
        synchronized(mSeekLock) {
            mIsSeeked.set(true)
            getExactFrameTime(time)!!.let {
                if (it == -1L) {
                    targetTime = time
                } else {
                    targetTime = it
                }
            }
            // PREVIOUS_SYNC makes decoding begin at a key frame at or before the target, so the
            // frames leading to it can be decoded.
            mediaExtractor?.seekTo(targetTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            mSeekTime.set(targetTime)
        }
        // Drops frames and input still queued in the codec from before the seek.
        mDecoder?.flush()
        var sawEOS = false
        var findFrame = false
        while (!findFrame) {
            if (!sawEOS) {
                val inIndex: Int = mDecoder!!.dequeueInputBuffer(TIMEOUT_USEC)
                if (inIndex >= 0) {
                    val inputBuffer: ByteBuffer? = mDecoder!!.getInputBuffer(inIndex)
                    if (inputBuffer != null) {
                        val sampleSize = mediaExtractor!!.readSampleData(inputBuffer, 0)
                        if (sampleSize < 0) {
                            mDecoder?.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawEOS = true
                        } else {
                            val presentationTimeUs: Long = mediaExtractor!!.getSampleTime()
                            mDecoder?.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0)
                            mediaExtractor?.advance()
                        }
                    }
                }
            }
            val outIndex = mDecoder!!.dequeueOutputBuffer(mBufferInfo!!, TIMEOUT_USEC)
            if (outIndex >= 0) {
                mCurrPts = mBufferInfo!!.presentationTimeUs
                // Only exact equality publishes; earlier frames are decoded and released unseen.
                // The target comes from the extractor, so it is a sample time that a decoded frame
                // can carry.
                if (mCurrPts == targetTime) {
                    val image: Image? = mDecoder?.getOutputImage(outIndex)
                    if (image != null) {
                        yuvConver!!.yuvToRgb(image, mBitmap!!)
                        mBitmap?.let {
                            JalvetecLogger.i("", "======找到精确帧mCurrPts=$mCurrPts")
                            outputReadyPublisher.onNext(Pair(mCurrPts, it))
                        }
                    }
                    findFrame = true
                }
                mDecoder?.releaseOutputBuffer(outIndex, mBufferInfo!!.size != 0)
                // End of stream ends the search even when no frame matched.
                if (mBufferInfo!!.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    findFrame = true
                }
            }
        }
    }

    /**
     * Clears the pause flag and wakes checkPause; does nothing when not paused.
     */
    private fun cancelPause() {
        if (mPauseFlag.get()) {
            synchronized(mPauseLock) {
                mPauseFlag.set(false)
                mPauseLock.notifyAll()
            }
        }
    }

    /**
     * Asynchronously marks FINISH and wakes a paused loop; the loop's performOperation then
     * releases everything, so nothing is freed here.
     */
    fun destory() {
        ExecutorServiceManager.newInstance().getCommonExecutor().execute {
            synchronized(mOperationLock) {
                mDecodeFlag.set(false)
                CURRENT_STATUS = DECODE_STATUS_FINISH
                cancelPause()
            }
        }
    }

    /**
     * Guarded by mIsRelease so a second call, from the loop or from finish, returns at once.
     */
    private fun release() {
        if (mIsRelease.get()) return
        mIsRelease.set(true)
        mSeekTime.set(0)
        mIsSeeked.set(false)
        mDecodeDispose?.dispose()
        mDecoder?.stop()
        mDecoder?.release()
        mDecoder = null
        mDecodeStarted = false
        mediaExtractor?.release()
        mediaExtractor = null
        mediaMetadataRetriever?.release()
        mediaMetadataRetriever = null
        yuvConver = null
        // From here the bitmap handed to subscribers is recycled.
        mBitmap?.recycle()
        mBitmap = null
        compositeDisposable.dispose()
        mStartTimeForSync = -1L
    }

    /**
     * Only from DECODINIG; the loop then blocks at its next checkPause.
     */
    fun pause() {
        synchronized(mOperationLock) {
            if (CURRENT_STATUS != DECODE_STATUS_DECODINIG) {
                JalvetecLogger.i("", "=====非法操作，仅当DECODE_STATUS_DECODINIG状态时，才能进行此操作")
            } else {
                CURRENT_STATUS = DECODE_STATUS_PAUSE
                mPauseFlag.set(true)
            }
        }
    }

    /**
     * Only from PAUSE; clears the flag and wakes the loop, whose checkPause moves the clock
     * origin.
     */
    fun resume() {
        synchronized(mOperationLock) {
            if (CURRENT_STATUS != DECODE_STATUS_PAUSE) {
                JalvetecLogger.i("", "=====非法操作，仅当DECODE_STATUS_PAUSE状态时，才能进行此操作")
            } else {
                CURRENT_STATUS = DECODE_STATUS_DECODINIG
                mPauseFlag.set(false)
                synchronized(mPauseLock) {
                    mPauseLock.notifyAll()
                }
            }
        }
    }

    private var mDecodeDispose: Disposable? = null
    /**
     * Rejected in READY, STOP and FINISH. Otherwise it marks STOP and wakes a paused loop, whose
     * performOperation runs reset; the wait here only watches for the loop to return.
     */
    fun stop() {
        ExecutorServiceManager.newInstance().getCommonExecutor().execute {
            synchronized(mOperationLock) {
                when (CURRENT_STATUS) {
                    DECODE_STATUS_READY -> {
                        JalvetecLogger.i("", "=====非法操作，当前处于预备状态，不支持执行停止操作")
                        return@execute
                    }
                    DECODE_STATUS_STOP, DECODE_STATUS_FINISH -> {
                        JalvetecLogger.i("", "=====非法操作，当前处于停止或结束状态,不支持再次执行停止")
                        return@execute
                    }
                }
                CURRENT_STATUS = DECODE_STATUS_STOP
                mDecodeFlag.set(false)
                cancelPause()
            }
            var index = 0
            while (!mIsRunnableFinish.get()) {
                if (index > mDestoryTime) {
                    JalvetecLogger.i("", "=====stop()=停止解码失败")
                    // The status is already STOP, so this repeated call only logs and returns.
                    stop()
                    return@execute
                }
                Thread.sleep(2)
                index += 2
            }
        }
    }

    /**
     * Clears the loop flag in any status but FINISH, waits for run to return, then calls release
     * on this executor thread; status is not changed to FINISH here.
     */
    fun finish() {
        ExecutorServiceManager.newInstance().getCommonExecutor().execute {
            synchronized(mOperationLock) {
                when (CURRENT_STATUS) {
                    DECODE_STATUS_READY, DECODE_STATUS_PAUSE, DECODE_STATUS_DECODINIG, DECODE_STATUS_STOP -> {
                        mDecodeFlag.set(false)
                        cancelPause()
                    }
                }
            }
            var index = 0
            while (!mIsRunnableFinish.get()) {
                if (index > mDestoryTime) {
                    JalvetecLogger.i("", "====finish()=结束解码器失败：$CURRENT_STATUS")
                    finish()
                    return@execute
                }
                Thread.sleep(2)
                index += 2
            }
            release()
            JalvetecLogger.i("", "====finish()=结束解码器成功")

        }
    }

    /**
     * Marks STOP and stops the loop, waits for run to return, then calls start, which from STOP
     * submits a new run that rebuilds the decoder.
     */
    fun restart() {
        ExecutorServiceManager.newInstance().getCommonExecutor().execute {
            if (mIsRelease.get()) {
                JalvetecLogger.i("", "=====当前解码器已经被释放，无法再次开启解码")
                return@execute
            }
            synchronized(mOperationLock) {
                CURRENT_STATUS = DECODE_STATUS_STOP
                mDecodeFlag.set(false)
                cancelPause()
            }

            var index = 0
            while (!mIsRunnableFinish.get()) {
                if (index > mDestoryTime) {
                    // After about a second the whole restart is posted again, setting STOP and
                    // waiting once more.
                    restart()
                    return@execute
                }
                Thread.sleep(2)
                index += 2
            }
            start()
        }
    }
}
