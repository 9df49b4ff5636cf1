/*
 * Decodes the video track of a local file into RGB bitmaps on a background thread and publishes
 * each frame with its presentation time in microseconds. The constructor opens the file through a
 * MediaExtractor and configures a MediaCodec with no output surface, so each decoded frame is read
 * back as an image and converted into one shared Bitmap. start() launches DecoderThread, which
 * feeds compressed samples in, drains frames out and paces them either by sleeping against the
 * wall clock or by waiting on an external notifySync(). Pause, loop-restart and cancel work
 * through volatile flags and monitor locks that the loop checks on every pass, and onComplete()
 * emits once the loop exits.
 */
package com.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.YuvToRgbConverter
import com.linx.mediakit.getMime
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Construction runs initVideo(), so creating an instance throws IllegalStateException when the
 * file has no video track.
 */
class FasterVideoKit(
    val context: Context,
    val path: String
) {
    /**
     * Reassigned by initVideo() each time playback loops, so callers never keep a reference to it.
     */
    private lateinit var mDecoder: MediaCodec
    private var mVideoRotation: Int = 0
    private var mVideoWidth: Int = 0
    private var mVideoHeight: Int = 0

    private var mCurrPts: Long = 0

    private var mDecodeStarted: Boolean = false

    /**
     * When true, reaching the end of the samples loops back to the start instead of queueing
     * end-of-stream.
     */
    private var mRestartFlag = false

    /**
     * True from restart() until the decoder thread next gets an input buffer.
     */
    private var mIsRestart = false

    /**
     * Set by restart(); the next pass of the loop tears down and rebuilds the extractor and
     * decoder.
     */
    private var mIsPlayArgin = false

    @Volatile
    private var mPauseFlag = false

    @Volatile
    private var mDecodeFlag = true

    /**
     * When true, frames are delayed by sleepRender() before publishing, and checkSync() is
     * skipped.
     */
    @Volatile
    private var mEnableAudioSync = false

    /**
     * When true, the decoder thread blocks after each published frame until notifySync() or
     * cancel().
     */
    private var mEnableSyncController = false

    /**
     * Milliseconds from the start of YUV conversion to after publishing, so it includes any sleep
     * or sync wait.
     */
    private var mCostTime = 0L

    /**
     * Gets each frame's pts in microseconds; returning false skips conversion, and a null callback
     * means every frame is processed.
     */
    var timeUpdateCallback: ((pts: Long) -> Boolean)? = null

    private var mSeekController = false

    @Volatile
    private var mIsCancel = false

    /**
     * Wall-clock milliseconds that pts 0 maps to; -1 means the next pass of the loop sets it to
     * now.
     */
    @Volatile
    private var mStartTimeForSync = -1L//同步开始时间

    private var mBufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()

    lateinit var yuvConver: YuvToRgbConverter

    private var mediaExtractor = MediaExtractor()

    private var mDecodeDispose: Disposable? = null

    /**
     * One bitmap is overwritten and emitted for every frame, so subscribers must copy it before
     * the next frame if they keep it.
     */
    private var mBitmap : Bitmap? = null

    private var mVideoFPS = 24

    /**
     * A Thread can be started only once, so a second start() call throws.
     */
    private val mDecoderThread by lazy {
        DecoderThread()
    }

    private val mSyncLock = java.lang.Object()
    private val mSeekLock = java.lang.Object()
    private val mPauseLock = java.lang.Object()

    private val compositeDisposable = CompositeDisposable()

    /**
     * Emits on the decoder thread, not the caller's thread.
     */
    private val outputReadyPublisher: PublishSubject<Pair<Long, Bitmap>> =
        PublishSubject.create()

    private val completePublisher: PublishSubject<Boolean> =
        PublishSubject.create()

    init {
        initVideo()
    }

    /**
     * Subscriptions go into compositeDisposable, which onEnd() disposes only after a cancel.
     */
    fun onBufferReady(): Observable<Pair<Long, Bitmap>> {
        return outputReadyPublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    fun onComplete():Observable<Boolean> {
        return completePublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    /**
     * Selects the first track whose MIME contains "video" and requests flexible YUV420 output so
     * getOutputImage() can be read. If no track matches, it releases the extractor before
     * throwing.
     */
    fun initVideo() {
        mediaExtractor.setDataSource(path)
        /**
         * 获取视频轨道
         */
        var videoFormat: MediaFormat?=null
        val mediaCount = mediaExtractor.trackCount
        for (i in 0 until mediaCount) {
            val format = mediaExtractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.contains("video") == true) {
                videoFormat = format
                mediaExtractor.selectTrack(i)
                break
            }
        }
        if (videoFormat != null) {
            /**
             * 获取视频的属性
             */
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mVideoRotation = videoFormat.getInteger(MediaFormat.KEY_ROTATION)
            }
            JalvetecLogger.d("视频旋转角度$mVideoRotation")
            mVideoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
            mVideoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
            if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                // When the frame rate is stored in a form getInteger cannot read, the exception
                // yields -1 and the default of 24 is kept.
                val frameRate = try {
                    videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
                } catch (e: Exception) {
                    e.printStackTrace()
                    -1
                }
                if (frameRate != -1) {
                    mVideoFPS = frameRate
                }
            } else {
                JalvetecLogger.e("视频没有帧数，默认设置$mVideoFPS")
            }
            // The bitmap uses the encoded width and height and ignores rotation.
            mBitmap = Bitmap.createBitmap(mVideoWidth,mVideoHeight,Bitmap.Config.ARGB_8888)
            JalvetecLogger.d("视频旋转角度$mVideoRotation，帧数$mVideoFPS")
        }
        if (videoFormat != null) {
            yuvConver = YuvToRgbConverter(context)
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0)
            mDecoder = MediaCodec.createDecoderByType(videoFormat.getMime())
            mDecoder.configure(videoFormat, null, null, 0)
        } else {
            mediaExtractor.release()
            throw IllegalStateException("video format is null")
        }
    }

    fun getFPS(): Int{
        return mVideoFPS
    }

    fun getVideoWidth(): Int {
        return mVideoWidth
    }

    fun getVideoHeight(): Int {
        return mVideoHeight
    }

    private inner class DecoderThread : Thread(){
        /**
         * Timeout in microseconds, so 100 ms for each dequeue call.
         */
        private val TIMEOUT_USEC = 100_000L

        override fun run() {
            super.run()
            var isEOF = false
            mDecodeStarted = true
            while (mDecodeFlag) {
                //判断视频播放是否暂停
                checkPause()

                // Replay rebuild order: release the old extractor and decoder, then make a fresh
                // BufferInfo and extractor, then run initVideo(), which assigns a new mDecoder,
                // which is then started.
                if (mIsPlayArgin){
                    mIsPlayArgin = false
                    mediaExtractor.release()
                    mDecoder.stop()
                    mDecoder.release()
                    mBufferInfo = MediaCodec.BufferInfo()
                    mediaExtractor = MediaExtractor()
                    initVideo()
                    mDecoder.start()
                }

                if (mStartTimeForSync == -1L) {
                    mStartTimeForSync = System.currentTimeMillis()
                }
                // Once end-of-stream has been queued, no more input is requested and the loop only
                // drains output.
                val inputIndex = if (isEOF) -1 else mDecoder.dequeueInputBuffer(TIMEOUT_USEC)
                if (inputIndex>=0) {
                    val inputBuffer = mDecoder.getInputBuffer(inputIndex)
                    inputBuffer?.let {
                        mIsRestart = false
                        val sampleTime = mediaExtractor.sampleTime
                        val sampleSize = mediaExtractor.readSampleData(it, 0)
                        // A negative size means the extractor has no samples left.
                        if (sampleSize<0){
                            // In loop mode an empty buffer without flags is queued, then restart()
                            // pauses the thread. After resume() the rebuild above runs.
                            if (mRestartFlag) {
                                mDecoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    sampleTime,
                                    0
                                )
                                restart()
                            } else {
                                mDecoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )

                                isEOF = true
                            }
                        } else {
                            mDecoder.queueInputBuffer(
                                inputIndex,
                                0,
                                sampleSize,
                                sampleTime,
                                0
                            )
                            mediaExtractor.advance()
                        }
                    }
                }
                // After cancel(), output is no longer drained and the loop exits at its next
                // check.
                if (!mIsCancel) {
                    val outputIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC)
                    if (outputIndex >= 0){
                        //回调给调用者->过滤
                        val process =timeUpdateCallback?.invoke(mBufferInfo.presentationTimeUs)
                        if (process != false){
                            mDecoder.getOutputImage(outputIndex)?.let {
                                val beginTime = System.currentTimeMillis()
                                // Overwrites the shared bitmap with this frame.
                                yuvConver.yuvToRgb(it,mBitmap!!)
                                mBitmap?.run {
                                    if (!mIsCancel) {
                                        mCurrPts = mBufferInfo.presentationTimeUs
                                        //渲染和播放
                                        if (mEnableAudioSync) {
                                            sleepRender()
                                        }
                                        outputReadyPublisher.onNext(mCurrPts to this)
                                        if (!mEnableAudioSync) {
                                            checkSync()
                                        }
                                    }
                                }
                                mCostTime = System.currentTimeMillis() - beginTime
                            }
                        }
                        // Every dequeued output buffer is released, whether or not the callback
                        // let it be processed.
                        mDecoder.releaseOutputBuffer(
                            outputIndex,
                            mBufferInfo.size != 0
                        )
                        // The end-of-stream flag on output ends the loop, which then runs
                        // onFinish().
                        if ((mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            mDecodeFlag = false
                        }
                    }
                }

            }
            onFinish()
        }
    }

    /**
     * 同步渲染
     */
    private fun sleepRender() {
        // Example: the start is 1000 and now is 1400, so elapsed is 400 ms; a pts of 500000 µs is
        // 500 ms, so the thread sleeps 100 ms.
        val elapsedTime = System.currentTimeMillis() - mStartTimeForSync
        val curTimeStamp = getCurTimeStamp()
        if (curTimeStamp > elapsedTime) {
            val delSleep = curTimeStamp - elapsedTime
            Thread.sleep(delSleep)
        }
    }

    /**
     * 检测渲染用的
     */
    private fun checkSync() {
        // Waits until notifySync() or cancel() calls notifyAll on mSyncLock.
        synchronized(mSyncLock){
            if (mEnableSyncController) {
                mSyncLock.wait()
            }
        }

    }

    /**
     * The thread blocks here until resume(). The clock is then re-anchored so elapsed time equals
     * the current pts; for example, with pts at 2000 ms and now at 10000, the start becomes 8000.
     */
    private fun checkPause() {
        synchronized(mPauseLock) {
            if (mPauseFlag) {
                mPauseLock.wait()
                //恢复
                if (mStartTimeForSync != -1L) {
                    mStartTimeForSync = System.currentTimeMillis() - getCurTimeStamp()
                }
            }
        }
    }

    /**
     * Converts the last dequeued pts from microseconds to milliseconds.
     */
    private fun getCurTimeStamp(): Long{
        return mBufferInfo.presentationTimeUs / 1000
    }

    /**
     * The decoder must be started before the thread dequeues buffers from it.
     */
    fun start() {
        mDecoder.start()
        mDecoderThread.start()
    }

    /**
     * Seeks to the first sync sample, pauses, and resets the sync clock so the rebuilt decoder
     * starts timing afresh.
     */
    private fun restart() {
        synchronized(mSeekLock){
            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            pause()
            mIsRestart = true
            mStartTimeForSync = -1L
            mIsPlayArgin = true
        }
    }

    /**
     * Releases the decoder thread from checkSync() for one frame while the sync controller is on.
     */
    fun notifySync() {
        synchronized(mSyncLock){
            mSyncLock.notifyAll()
        }
    }

    fun setEnableSyncController(enable: Boolean) {
        mEnableSyncController = enable
    }

    fun getVideoRation(): Int {
        return mVideoRotation
    }

    fun getFrameDecodeCostTime(): Long{
        return mCostTime
    }

    /**
     * Emits true when the end of the stream is reached and false after a cancel. Subscriptions are
     * disposed only in the cancel case.
     */
    private fun onEnd() {
        mDecodeDispose?.dispose()
        mDecodeFlag = false
        mDecoder.stop()
        mDecoder.release()
        mDecodeStarted = false
        mediaExtractor.release()//释放提取器
        completePublisher.onNext(!mIsCancel)
        if(mIsCancel){
            compositeDisposable.dispose()
        }
        mStartTimeForSync = -1L
    }

    fun enableRestart(enable: Boolean){
        mRestartFlag = enable
    }

    fun isEnableRestart(): Boolean{
        return mRestartFlag
    }

    private fun onFinish() {
        onEnd()
    }

    fun isPause(): Boolean{
        return mPauseFlag
    }

    /**
     * Takes effect at the top of the next loop pass, not in the middle of a frame.
     */
    fun pause() {
        mPauseFlag = true
    }

    /**
     * Clears the flag before notifying, so a woken thread does not wait again.
     */
    fun resume(){
        mPauseFlag = false
        synchronized(mPauseLock) {
            mPauseLock.notifyAll()
        }
    }

    fun isStarted(): Boolean {
        return mDecodeStarted
    }
    fun setAudioSync(enable: Boolean) {
        mEnableAudioSync = enable
    }

    fun isRestarted(): Boolean {
        return mIsRestart
    }

    fun isCancel(): Boolean {
        return mIsCancel
    }

    /**
     * Stops the loop after the current pass, skips further output and wakes any wait in
     * checkSync().
     */
    fun cancel() {
        mIsCancel = true
        mDecodeFlag = false
        synchronized(mSyncLock){
            mSyncLock.notifyAll()
        }
    }
}
