/*
 * Decodes the video track of a file into ARGB bitmaps using MediaExtractor and MediaCodec, and
 * publishes each frame with its presentation time in microseconds through an RxJava subject. The
 * constructor runs initVideo, which configures the codec without starting it. start then submits
 * the instance as a Runnable to a decode executor, where run feeds samples in, converts output
 * images to RGB and sleeps to pace frames against the wall clock. The public controls mostly
 * change CURRENT_STATUS under mOperationLock and flip atomic flags, and the loop reads them on its
 * next pass. Callers wait for the loop to exit by polling mIsRunnableFinish in 2 ms steps, while
 * getFrame decodes one frame on the caller's own thread.
 */
package com.jalvetec.laihuabase.mediocodec

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build

import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.laihuabase.render.TAG
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.YuvToRgbConverter
import com.linx.mediakit.getMime

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * start submits this same instance each time, so only one run loop may be active at once; the
 * callers' waits on mIsRunnableFinish enforce that.
 */
class VideoDecodeKit(val context: Context, var path: String) : Runnable {
    /**
     * Set by release; start, seekTo, getFrame and restart return early while it is set, and
     * updateResource clears it.
     */
    private val mIsRelease = AtomicBoolean(false)
    /**
     * Budget in milliseconds for the polling waits on mIsRunnableFinish; each poll adds 2, so a
     * wait gives up after about 500 polls.
     */
    private val mDestoryTime = 1000
    /**
     * Seek target in microseconds chosen by seekTo or getFrame; run uses it to re-anchor the clock
     * and, after a reset, to position the new extractor.
     */
    private var mSeekTime = AtomicLong(0)
    private var mediaMetadataRetriever: MediaMetadataRetriever? = null

    /**
     * While set, sleepRender returns false, so frames still leaving the codec from before the seek
     * are dropped; run clears it when it next queues input.
     */
    @Volatile
    private var mIsSeeked = AtomicBoolean(false)

    /**
     * True whenever no run loop is active; it starts true so the first start does not wait.
     */
    @Volatile
    private var mIsRunnableFinish = AtomicBoolean(true)
    /**
     * Keeps extractor seeks in seekTo and getFrame apart from the loop's readSampleData, so a
     * sample is never read halfway through a seek.
     */
    private val mSeekLock = Any()
    /**
     * Set by reset; on its next pass, run rebuilds the extractor and codec from scratch instead of
     * reusing the stopped ones.
     */
    private var mIsSeekToStartPosition = AtomicBoolean(false)

    /**
     * Wall-clock millisecond at which stream time zero would have been shown; -1 means unset, and
     * the loop anchors it on its first pass.
     */
    @Volatile
    private var mStartTimeForSync = -1L
    /**
     * Filled by dequeueOutputBuffer; its presentationTimeUs is the current frame time that
     * getCurTimeStamp reads.
     */
    private var mBufferInfo: MediaCodec.BufferInfo? = MediaCodec.BufferInfo()
    private var mediaExtractor: MediaExtractor? = MediaExtractor()

    /**
     * Loop condition of run; stop, finish, restart, destory and updateResource clear it.
     */
    @Volatile
    private var mDecodeFlag = AtomicBoolean(true)
    /**
     * Default used when the format carries no usable frame rate.
     */
    private var mVideoFPS = 24

    @Volatile
    private var mPauseFlag = AtomicBoolean(false)
    /**
     * Monitor for checkPause's wait and the notifyAll in resume and cancelPause.
     */
    private val mPauseLock = Object()
    /**
     * Guards CURRENT_STATUS transitions and mDecodeStarted.
     */
    private val mOperationLock = Object()
    /**
     * 100 ms wait for codec input and output buffers.
     */
    private val TIMEOUT_USEC = 100000L
    /**
     * Frame period in microseconds: for example, 1,000,000 / 24 = 41,666. It serves as the seek
     * tolerance and, divided by 1000, as the longest sleep between frames.
     */
    private var mFrameTime: Long? = -1L
    /**
     * Tracks whether the codec has been started since it was configured, so a second start in
     * READY is skipped.
     */
    private var mDecodeStarted: Boolean = false
    /**
     * mInputEOS is set once an end-of-stream input buffer is queued; mOutputEOS is set once the
     * codec emits a buffer carrying that flag.
     */
    private var mInputEOS = false
    private var mOutputEOS = false
    var timeUpdateCallback: ((time: Long) -> Boolean)? = null

    /**
     * Holds one of the companion constants; it is written under mOperationLock.
     */
    @Volatile
    private var CURRENT_STATUS = DECODE_STATUS_READY

    /**
     * Picks the first track whose MIME contains "video", reads its geometry and rate, allocates
     * the bitmap and converter, and creates and configures a decoder with no output surface, so
     * frames are read back as Images. The codec is left unstarted. It throws if there is no video
     * track.
     */
    fun initVideo() {
        mediaExtractor?.setDataSource(path)
        var videoFormat: MediaFormat? = null
        // videoFormat is reset to null for every non-video track, so after the loop it is non-null
        // only when a matching track caused the break.
        for (i in 0 until mediaExtractor?.trackCount!!) {
            videoFormat = mediaExtractor!!.getTrackFormat(i)
            val mime = videoFormat.getString(MediaFormat.KEY_MIME)
            if (mime?.contains("video") == true) {
                mediaExtractor?.selectTrack(i)
                break
            }
            videoFormat = null
        }
        if (videoFormat == null) {
            throw IllegalStateException("video format is null")
        }

        // Read only on API 23 and above; otherwise the rotation keeps its previous value, 0 on
        // first init.
        if (videoFormat.containsKey("rotation-degrees") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mVideoRotation = videoFormat.getInteger("rotation-degrees")
        }
        JalvetecLogger.d("视频旋转角度${mVideoRotation}")
        mVideoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
        mVideoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
        if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // getInteger throws if the rate is stored with another type; -1 then keeps the
            // default.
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
            JalvetecLogger.e("视频没有帧数，默认设置${mVideoFPS}")
        }
        // Worked example: a 30 fps stream gives 33,333 µs and a 24 fps stream gives 41,666 µs.
        mFrameTime = 1000000L / mVideoFPS
        // A single bitmap at the coded size is reused for every frame, so each published Pair
        // refers to the same instance, and the next frame overwrites it.
        mBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888)
        JalvetecLogger.d("视频旋转角度${mVideoRotation}，帧数${mVideoFPS}")
        yuvConver = YuvToRgbConverter(context)
        // Flexible YUV420 lets getOutputImage return an Image layout the converter reads.
        videoFormat!!.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            CodecCapabilities.COLOR_FormatYUV420Flexible
        )
        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0)
        mDecoder = MediaCodec.createDecoderByType(videoFormat.getMime()!!)
        mDecoder?.configure(videoFormat, null, null, 0)
        // The previous retriever is released first, so repeated initVideo calls do not hold
        // several open.
        mediaMetadataRetriever?.release()
        mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever!!.setDataSource(path)
    }
    
    /**
     * Seeks to the sync sample at or before time, then advances up to maxRange samples, keeping
     * the one closest to time and returning early once it is within one frame period. Example at
     * 24 fps, time 1,000,000 with a sync at 900,000: 941,666 is 58,334 away, and 983,333 is 16,667
     * away, within 41,666, so it is returned. It moves the extractor, so callers seek again
     * afterwards.
     */
    private fun getExactFrameTime(time: Long, maxRange: Int = 2): Long? {
        mediaExtractor?.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var min = mediaExtractor?.sampleTime
        var count = 0
        while (count < maxRange) {
            mediaExtractor?.advance()
            val cur = mediaExtractor?.sampleTime
            // At end of samples it keeps the best time found so far; if the seek itself landed
            // past the end, -1 is returned, and callers then fall back to the requested time.
            if (cur != null && cur == -1L) {
                break
            }
            count++
            min = minDifferenceValue(time, min, cur)
            if (Math.abs(min!! - time) <= mFrameTime!!) {
                JalvetecLogger.i("", "循环次数count=$count=======seek查询到的最接近的seek时间戳")
                return min
            }
        }
        JalvetecLogger.i("", "=======seek查询到的最接近的seek时间戳")
        return min
    }

    /**
     * On equal distances the second, later value wins; both arguments must be non-null.
     */
    private fun minDifferenceValue(time: Long, one: Long?, two: Long?): Long? {
        val differenceOne = Math.abs(time - one!!)
        val differenceTwo = Math.abs(time - two!!)
        return if (differenceOne >= differenceTwo) {
            two
        } else {
            one
        }
    }

    fun getFPS(): Int {
        return mVideoFPS
    }

    private var mVideoWidth: Int = 0

    private var mVideoHeight: Int = 0

    fun getVideoWidth(): Int {
        return mVideoWidth
    }

    fun getVideoHeight(): Int {
        return mVideoHeight
    }


    /**
     * Returns false while a seek is pending, so the caller drops the frame. Otherwise it sleeps
     * until the frame's time relative to mStartTimeForSync. Example: frame at 500 ms, 480 ms
     * elapsed, so it sleeps 20 ms. Frame at 500 ms, 520 ms elapsed: the anchor moves 20 ms later
     * and it sleeps 0, so a late stream does not burst to catch up.
     */
    private fun sleepRender(): Boolean {
        if (mIsSeeked.get()) {
            return false
        } else {
            var alreadyRunTime = System.currentTimeMillis() - mStartTimeForSync
            val currTime = getCurTimeStamp()
            if (currTime < alreadyRunTime) {
                mStartTimeForSync = System.currentTimeMillis() - currTime
                alreadyRunTime = currTime
            }
            var time = currTime - alreadyRunTime
            // Caps the lead at one frame period, about 41 ms at 24 fps, so a large jump in
            // timestamps cannot stall the loop.
            if (time > mFrameTime!! / 1000) {
                time = mFrameTime!! / 1000
            }
            Thread.sleep(time)
            return true

        }
    }

    /**
     * Blocks the decode thread while paused; the while loop re-checks after every wakeup. On
     * waking, the clock is re-anchored to the current frame so the paused time is not counted as
     * elapsed, which would otherwise make every following frame look late.
     */
    private fun checkPause() {
        if (mPauseFlag.get()) {
            synchronized(mPauseLock) {
                while (mPauseFlag.get()) {
                    mPauseLock.wait()
                }
                if (mStartTimeForSync != -1L) {
                    mStartTimeForSync = System.currentTimeMillis() - getCurTimeStamp()
                }
            }
        }
    }

    /**
     * Converts the current frame time from microseconds to milliseconds, giving 0 when there is no
     * BufferInfo.
     */
    private fun getCurTimeStamp(): Long {
        return if (mBufferInfo == null) {
            0L
        } else {
            mBufferInfo!!.presentationTimeUs / 1000
        }
    }

    /**
     * 开启解码器
     */
    fun start() {
        if (mIsRelease.get()) {
            JalvetecLogger.i(TAG, "====非法操作，当前解码器已经被释放，无法开启正常解码")
            return
        }
        // READY starts the codec once; PAUSE and DECODING are refused; FINISH is refused. STOP
        // falls through without starting the codec, because reset has flagged run to rebuild it.
        synchronized(mOperationLock) {
            if (CURRENT_STATUS == DECODE_STATUS_FINISH) {
                JalvetecLogger.i(TAG, "====非法操作，当前解码器已经被释放，无法正常解码")
                return
            }
            if (CURRENT_STATUS == DECODE_STATUS_READY) {
                if (mDecodeStarted) {
                    return
                }
                mDecodeStarted = true
                mDecoder?.start()
            }
            if (CURRENT_STATUS == DECODE_STATUS_PAUSE || CURRENT_STATUS == DECODE_STATUS_DECODINIG) {
                JalvetecLogger.i(TAG, "====非法操作，无法再次开启解码，当前解码器已处于正常工作状态")
                return
            }
        }
        // Waits on a common-executor thread, not the caller's, for up to about 1000 ms for a
        // previous loop to exit. If it is still running, only a log is written and no loop is
        // submitted.
        ExecutorServiceManager.newInstance().commonExecutor.execute {
            var hasTask = 0
            while (!mIsRunnableFinish.get()) {
                if (hasTask > mDestoryTime) {
                    JalvetecLogger.i(TAG, "====非法操作，当前解码器已处于正常工作状态，无法开启新的解码事件对象")
                    return@execute
                }
                Thread.sleep(2)
                hasTask += 2
            }
            ExecutorServiceManager.newInstance().decodeOrEncodeExecutor.execute(this@VideoDecodeKit)
        }
    }

    fun getCurrentStatus(): Int {
        return CURRENT_STATUS
    }

    /**
     * Each pass: honour pause, act on STOP or FINISH, rebuild after a reset, flush after a late
     * seek, feed one input sample, then drain one output frame, converting, pacing and publishing
     * it.
     */
    override fun run() {
        mDecodeStarted = true
        mDecodeFlag.set(true)
        // Marked busy before the status changes, so waiters in start, stop and finish see the loop
        // as alive.
        mIsRunnableFinish.set(false)
        synchronized(mOperationLock) {
            CURRENT_STATUS = DECODE_STATUS_DECODINIG
        }

        while (mDecodeFlag.get()) {
            checkPause()
            // A true result means resources were released (FINISH) or a rebuild was flagged
            // (STOP); the loop exits at once, skipping the tail call.
            if (performOperation()) {
                mIsRunnableFinish.set(true)
                return
            }
            //seek到0位置
            if (mIsSeekToStartPosition.get()) {
                mIsSeekToStartPosition.set(false)
                mediaExtractor?.release()
                mDecoder?.stop()
                mDecoder?.release()
                mBufferInfo = MediaCodec.BufferInfo()
                mediaExtractor = MediaExtractor()
                initVideo()
                if (mIsSeeked.get()) {
                    mediaExtractor?.seekTo(mSeekTime.get(), MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                }
                mDecoder?.start()
                mInputEOS = false
                mOutputEOS = false
            }
            // A seek that arrives after the end-of-stream input cannot feed the codec until it is
            // flushed.
            if (mIsSeeked.get() && mInputEOS) {
                dropEndOfStream()
            }
            val isEndOfStream = mOutputEOS
            // The first pass anchors the clock to now.
            if (mStartTimeForSync == -1L) {
                mStartTimeForSync = System.currentTimeMillis()
            }
            // Once end of stream is queued, input is skipped and the pass only drains output.
            val inputIndex = if (mInputEOS) -1 else mDecoder?.dequeueInputBuffer(TIMEOUT_USEC)!!
            if (inputIndex >= 0) {
                val inputBuffer = mDecoder?.getInputBuffer(inputIndex)
                if (inputBuffer != null) {
                    // A pending seek is consumed here, and the clock is anchored so the seek time
                    // corresponds to now. Example: a seek to 5,000,000 µs sets the anchor to now −
                    // 5000 ms, so a frame at 5000 ms sleeps 0.
                    synchronized(mSeekLock) {
                        if (mIsSeeked.get()) {
                            mIsSeeked.set(false)
                            //推出更新同步时间
                            mStartTimeForSync =
                                System.currentTimeMillis() - mSeekTime.get() / 1000
                        }

                        // The sample time is read before readSampleData; a negative size means no
                        // samples remain, so an end-of-stream buffer is queued instead.
                        val sampleTime = mediaExtractor!!.sampleTime
                        val sampleSize = mediaExtractor!!.readSampleData(inputBuffer, 0)
                        if (sampleSize < 0) {
                            mDecoder?.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            mInputEOS = true
                        } else {
                            mDecoder?.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0)
                            mediaExtractor?.advance()
                        }
                    }

                }
            }
            // Once the end of stream has come out, after the last frames, the loop pauses.
            // checkPause then blocks until seekTo or resume wakes it; a seek flushes the codec.
            if (isEndOfStream) {
                pause()
                continue
            }
            // Negative indices such as try-again or format-changed are ignored, and the next pass
            // retries.
            val outputIndex = mDecoder?.dequeueOutputBuffer(mBufferInfo!!, TIMEOUT_USEC)!!
            // 释放解码结果
            if (outputIndex >= 0) {
                (if (mBufferInfo!!.size != 0) mDecoder?.getOutputImage(outputIndex) else null)?.let {
                    yuvConver?.yuvToRgb(it, mBitmap!!)
                    val renderBitmap = mBitmap
                    if(renderBitmap!=null){
                        // mCurrPts stays in microseconds for the published Pair; sleepRender paces
                        // the frame before it is emitted, or reports a pending seek so it is
                        // skipped.
                        mCurrPts = mBufferInfo!!.presentationTimeUs
                        if (sleepRender()) {
                            outputReadyPublisher.onNext(Pair(mCurrPts, renderBitmap))
                        } else {
                            JalvetecLogger.i("", "====由于seek，丢弃本帧数据")
                        }
                    }
                }
                // The buffer goes back to the codec whether or not the frame was published;
                // otherwise the codec would run out of output buffers.
                mDecoder?.releaseOutputBuffer(outputIndex, mBufferInfo!!.size != 0)
                // On the next pass, isEndOfStream makes the loop pause itself before dequeuing
                // further output.
                if (mBufferInfo!!.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    mOutputEOS = true
                }
            }
        }
        // Reached when another thread clears mDecodeFlag; this releases or resets if the status is
        // FINISH or STOP, and does nothing for other statuses.
        performOperation()
        mIsRunnableFinish.set(true)
    }

    /**
     * A codec that has taken the end of stream takes no input until it is flushed; the flush drops
     * that end, so decoding goes on from the extractor's position.
     */
    private fun dropEndOfStream() {
        mDecoder?.flush()
        mInputEOS = false
        mOutputEOS = false
    }

    /**
     * 停止，重置，结束操作的共性方法
     */
    private fun performOperation(): Boolean {
        var isEnd = false
        // Checking and acting under the same lock keeps the status from changing between the
        // decision and the release or reset; other statuses return false and the loop continues.
        synchronized(mOperationLock) {
            when (CURRENT_STATUS) {
                DECODE_STATUS_FINISH -> {
                    release()
                    isEnd = true
                }
                DECODE_STATUS_STOP -> {
                    reset()
                    isEnd = true
                }
            }
        }
        return isEnd
    }

    /**
     * 重置
     */
    private fun reset() {
        // Touches no codec state; it only sets flags, so the actual rebuild happens on the next
        // run pass after start.
        mStartTimeForSync = -1
        mIsSeekToStartPosition.set(true)
        mIsSeeked.set(false)
        mSeekTime.set(0L)
    }


    /**
     * Runs on the caller's thread, concurrently with the loop. mIsSeeked is set before the
     * extractor moves, so frames already in flight are dropped. Then STOP triggers restart, and a
     * loop that was paused (including paused at end of stream) is woken. In DECODING, the loop
     * picks up the flag on its own.
     */
    fun seekTo(time: Long) {
        if (mIsRelease.get()) {
            JalvetecLogger.i(TAG, "====非法操作，当前解码器对象已经释放")
            return
        }
        synchronized(mSeekLock) {
            mIsSeeked.set(true)
            val exactTime = getExactFrameTime(time)!!
            val seekTime = if(exactTime == -1L) time else exactTime
            // Seeking to the closest sync sample means decoding resumes from a key frame, so the
            // first published frame is near seekTime but not necessarily at it.
            mediaExtractor?.seekTo(seekTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            mSeekTime.set(seekTime)
        }
        synchronized(mOperationLock) {
            when (CURRENT_STATUS) {
                DECODE_STATUS_FINISH -> {
                    JalvetecLogger.i(TAG, "====非法操作，当前解码器对象已经释放")

                    return
                }
                DECODE_STATUS_STOP -> {
                    restart()
                }
                DECODE_STATUS_PAUSE -> {
                    CURRENT_STATUS = DECODE_STATUS_DECODINIG
                    cancelPause()
                }
            }
        }
    }
    /**
     * Decodes one frame synchronously. It requests stop and polls up to about 1000 ms for the loop
     * to exit. If the codec was never started, it starts it and marks the decoder STOP with a
     * reset, so a later start goes through run's rebuild path. It then seeks and pumps the codec
     * until the exact frame is found.
     */
    fun getFrame(time:Long){
        if (mIsRelease.get()) {
            JalvetecLogger.i(TAG, "====非法操作，当前解码器对象已经释放")
            return
        }
        stop()
        var hasTask = 0
        while (!mIsRunnableFinish.get()) {
            if (hasTask > mDestoryTime) {
                JalvetecLogger.i("", "=====stop()=停止解码失败")
                return
            }
            Thread.sleep(2)
            hasTask += 2
        }
        synchronized(mOperationLock) {
            if (CURRENT_STATUS == DECODE_STATUS_READY && !mDecodeStarted) {
                mDecoder?.start()
                CURRENT_STATUS = DECODE_STATUS_STOP
                reset()
            }
        }
        // A codec that has already taken the end-of-stream input needs a flush before it accepts
        // new samples.
        if (mInputEOS) {
            dropEndOfStream()
        }
        val seekTime = synchronized(mSeekLock) {
            mIsSeeked.set(true)
            val exactTime = getExactFrameTime(time)!!
            val seekTime = if(exactTime == -1L) time else exactTime
            mediaExtractor?.seekTo(seekTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            mSeekTime.set(seekTime)
            seekTime
        }
        var stopFlag = false
        var isEndOfStream = false
        // stopFlag is set only when an output frame's time equals seekTime; seekTime comes from a
        // real sample time whenever getExactFrameTime found one.
        while (!stopFlag) {
            if (!isEndOfStream) {
                val index = mDecoder!!.dequeueInputBuffer(TIMEOUT_USEC)
                if (index >= 0) {
                    val buffer = mDecoder!!.getInputBuffer(index)
                    if (buffer != null) {
                        val size = mediaExtractor!!.readSampleData(buffer, 0)
                        // At the end of samples, no end-of-stream buffer is queued here; input
                        // simply stops while output keeps draining.
                        if (size < 0) {
                            isEndOfStream = true
                        } else {
                            val sampleTime = mediaExtractor!!.sampleTime
                            mDecoder!!.queueInputBuffer(index, 0, size, sampleTime, 0)
                            mediaExtractor?.advance()
                        }
                    }
                }
            }
            val outputIndex = mDecoder!!.dequeueOutputBuffer(mBufferInfo!!, TIMEOUT_USEC)
            if (outputIndex >= 0) {
                // Frames decoded between the sync sample and the target are released unpublished.
                mCurrPts = mBufferInfo!!.presentationTimeUs
                if (mCurrPts == seekTime) {
                    mDecoder?.getOutputImage(outputIndex)?.let {
                        yuvConver!!.yuvToRgb(it, mBitmap!!)
                        val renderBitmap = mBitmap
                        if(renderBitmap!=null){
                            JalvetecLogger.i("", "======找到精确帧mCurrPts=${mCurrPts}" )
                            outputReadyPublisher.onNext(Pair(mCurrPts, renderBitmap))
                        }

                    }
                    stopFlag = true
                }
                mDecoder?.releaseOutputBuffer(outputIndex, mBufferInfo!!.size != 0)
            }
        }

    }


    /**
     * 取消暂停
     */
    private fun cancelPause() {
        // Wakes a checkPause waiter; it does nothing when no pause is pending.
        if (mPauseFlag.get()) {
            synchronized(mPauseLock) {
                mPauseFlag.set(false)
                mPauseLock.notifyAll()
            }
        }
    }

    private var mVideoRotation: Int = 0

    fun getVideoRation(): Int {
        return mVideoRotation
    }

    private var mCostTime: Long = 0

    fun getFrameDecodeCostTime(): Long {
        return mCostTime
    }

    /**
     * 关闭解码器
     */
    fun destory() {
        // Asynchronous; a running decode loop sees FINISH and releases resources on its own thread
        // before exiting, otherwise they are released here.
        ExecutorServiceManager.newInstance().commonExecutor.execute {
            synchronized(mOperationLock) {
                mDecodeFlag.set(false)
                CURRENT_STATUS = DECODE_STATUS_FINISH
                cancelPause()
                if (mIsRunnableFinish.get()) {
                    release()
                }
            }
        }
    }

    /**
     * 释放所有资源
     */
    private fun release() {
        // Guarded by mIsRelease, so repeated calls do nothing. Disposing compositeDisposable cuts
        // off every subscriber registered through onBufferReady, and recycling the bitmap makes
        // any previously published instance unusable.
        if (mIsRelease.get()) {
            return
        }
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
        mBitmap?.recycle()
        mBitmap = null
        compositeDisposable.dispose()
        mStartTimeForSync = -1L
    }

    private var mRestartFlag = false
    fun enableRestart(enable: Boolean) {
        mRestartFlag = enable
    }

    fun isEnableRestart(): Boolean {
        return mRestartFlag
    }


    fun isPause(): Boolean {
        return mPauseFlag.get()
    }

    /**
     * 暂停
     */
    fun pause() {
        synchronized(mOperationLock) {
            if (CURRENT_STATUS != DECODE_STATUS_DECODINIG) {
                JalvetecLogger.i("", "=====非法操作，仅当DECODE_STATUS_DECODINIG状态时，才能进行此操作")
                return
            }
            CURRENT_STATUS = DECODE_STATUS_PAUSE
            mPauseFlag.set(true)
        }
    }

    /**
     * 继续
     */
    fun resume() {
        // Only PAUSE can resume; notifyAll must run under mPauseLock because checkPause waits on
        // that monitor.
        synchronized(mOperationLock) {
            if (CURRENT_STATUS != DECODE_STATUS_PAUSE) {
                JalvetecLogger.i("", "=====非法操作，仅当DECODE_STATUS_PAUSE状态时，才能进行此操作")
                return
            }
            CURRENT_STATUS = DECODE_STATUS_DECODINIG
            mPauseFlag.set(false)
            synchronized(mPauseLock) {
                mPauseLock.notifyAll()
            }
        }
    }

    /**
     * 停止
     */
    fun stop() {
        // Asynchronous. It sets STOP so the loop exits through performOperation and reset, then
        // waits for the exit. On timeout, the retry finds STOP already set, so it only logs.
        ExecutorServiceManager.newInstance().commonExecutor.execute {
            synchronized(mOperationLock) {
                when (CURRENT_STATUS) {
                    DECODE_STATUS_READY -> {
                        JalvetecLogger.i("", "=====非法操作，当前处于预备状态，不支持执行停止操作")
                        return@execute
                    }
                    DECODE_STATUS_PAUSE, DECODE_STATUS_DECODINIG -> {

                    }
                    else -> {
                        JalvetecLogger.i("", "=====非法操作，当前处于停止或结束状态,不支持再次执行停止")
                        return@execute
                    }
                }
                CURRENT_STATUS = DECODE_STATUS_STOP
                mDecodeFlag.set(false)
                cancelPause()

            }
            var hasTask = 0
            while (!mIsRunnableFinish.get()) {
                if (hasTask > mDestoryTime) {
                    JalvetecLogger.i("", "=====stop()=停止解码失败")
                    stop()
                    return@execute
                }
                Thread.sleep(2)
                hasTask += 2
            }
        }
    }

    /**
     * 结束
     */
    fun finish() {
        // Clears the loop flag for every status but FINISH, waits for the loop to exit, then
        // releases; the status itself is left unchanged. On timeout, the whole finish is scheduled
        // again.
        ExecutorServiceManager.newInstance().commonExecutor.execute {
            synchronized(mOperationLock) {
                when (CURRENT_STATUS) {
                    DECODE_STATUS_STOP, DECODE_STATUS_PAUSE, DECODE_STATUS_DECODINIG, DECODE_STATUS_READY -> {
                        mDecodeFlag.set(false)
                        cancelPause()
                    }
                }
            }
            var hasTask = 0
            while (!mIsRunnableFinish.get()) {
                if (hasTask > mDestoryTime) {
                    JalvetecLogger.i("", "====finish()=结束解码器失败：$CURRENT_STATUS")
                    finish()
                    return@execute
                }
                Thread.sleep(2)
                hasTask += 2
            }
            release()
            JalvetecLogger.i("", "====finish()=结束解码器成功")
        }
    }

    /**
     * 重启
     */
    fun restart() {
        //异步非主线程
        ExecutorServiceManager.newInstance().commonExecutor.execute {
            if (mIsRelease.get()) {
                JalvetecLogger.i("", "=====当前解码器已经被释放，无法再次开启解码")
                return@execute
            }
            synchronized(mOperationLock) {
                if (CURRENT_STATUS == DECODE_STATUS_READY) {
                    start()
                    return@execute
                }
                CURRENT_STATUS = DECODE_STATUS_STOP
                mDecodeFlag.set(false)
                cancelPause()
            }
            var hasTask = 0
            while (!mIsRunnableFinish.get()) {
                if (hasTask > mDestoryTime) {
                    restart()
                    return@execute
                }
                Thread.sleep(2)
                hasTask += 2
            }
            start()
        }
    }

    @Deprecated("不主张使用")
    fun updateResource(updatePath: String) {
        // The same path is ignored; otherwise the loop is ended as FINISH, which releases
        // resources, and the instance is rebuilt on the new path and started from READY.
        if (updatePath == path) {
            return
        }
        ExecutorServiceManager.newInstance().commonExecutor.execute {
            synchronized(mOperationLock) {
                mDecodeFlag.set(false)
                CURRENT_STATUS = DECODE_STATUS_FINISH
                cancelPause()
            }
            // 等待解码线程退出时不能持有 mOperationLock，否则 run() 中的 performOperation() 会被阻塞
            while (!mIsRunnableFinish.get()) {
                Thread.sleep(2)
            }
            synchronized(mOperationLock) {
                path = updatePath
                mIsRelease.set(false)
                mDecodeStarted = false
                mediaExtractor?.release()
                mediaExtractor = MediaExtractor()
                initVideo()
                CURRENT_STATUS = DECODE_STATUS_READY
                start()
            }
        }
    }

    fun isStarted(): Boolean {
        return mDecodeStarted
    }

    /**
     * Presentation time in microseconds of the last frame handled by run or getFrame.
     */
    private var mCurrPts: Long = 0
    private val compositeDisposable = CompositeDisposable()
    /**
     * Frames reach only current subscribers, on the decode thread or on getFrame's caller thread.
     */
    private val outputReadyPublisher = PublishSubject.create<Pair<Long,Bitmap>>()

    /**
     * Each subscription joins compositeDisposable, so release ends it.
     */
    fun onBufferReady(): Observable<Pair<Long,Bitmap>> = outputReadyPublisher
        .doOnSubscribe { compositeDisposable += it }

    private var mDecoder: MediaCodec? = null
    private var yuvConver: YuvToRgbConverter? = null
    private var mBitmap: Bitmap? = null
    private var mDecodeDispose: Disposable? = null

    /**
     * Kotlin runs initializers in textual order; this block follows every property declaration, so
     * their initial values cannot overwrite what initVideo sets.
     */
    init {
        initVideo()
        JalvetecLogger.i("", "=========创建新对象VideoDecodeKit")
    }


    /**
     * run moves READY to DECODING; pause and resume switch DECODING and PAUSE; stop, restart and
     * getFrame set STOP; destory and updateResource set FINISH.
     */
    companion object {
        /**
         * 准备就绪
         */
        const val DECODE_STATUS_READY = 1
        /**
         * 暂停中
         */
        const val DECODE_STATUS_PAUSE = 2
        /**
         * 解码中
         */
        const val DECODE_STATUS_DECODINIG = 3

        /**
         * 停止解码
         */
        const val DECODE_STATUS_STOP = 4
        /**
         * 结束解码
         */
        const val DECODE_STATUS_FINISH = 5
    }

}
