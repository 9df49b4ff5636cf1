/*
 * Decodes video asynchronously with MediaCodec onto the base class's surface, with codec callbacks
 * running on its own high-priority HandlerThread. The input callback feeds extractor samples and
 * sends end-of-stream once the extractor runs out. The output callback blocks the decode thread
 * while a frame is ahead of the play time set by update, and while paused, and only then renders
 * the frame. Clearing mDecodeFlag in stop wakes both waits and makes later callbacks return early.
 * Call init, then prepare, before start.
 */
package com.video.media.decode

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread

import com.jalvetec.xlog.JalvetecLogger

import java.io.IOException

class FastVideoDecoder: BaseVideoDecoder() {
    private val TAG      = this::class.java.simpleName
    /**
     * Started at construction, so each instance owns a running looper even if prepare never runs.
     */
    private val decodeThread = HandlerThread(FastVideoDecoder::class.java.simpleName).apply {
        this.priority = Thread.MAX_PRIORITY
        start()
    }
    private val decodeHandler = Handler(decodeThread.looper)
    private val mDecoderCallback = DecoderCallback()
    private val mSyncLock = Object()
    /**
     * Play position that presentation times are compared against, set by update as timeUs times
     * 10.
     */
    private var mPlayTime = 0L
    private lateinit var mDecoder: MediaCodec
    /**
     * Notified each time an output image is obtained; public so outside code can wait on it.
     */
    val mDrawLock = Object()
    private var mPauseFlag = false
    private var mPauseLock = Object()
    private var mDecodeFlag = true
    /**
     * Keeps start from calling MediaCodec.start a second time after prepare already did.
     */
    private var mCodecStarted = false

    override fun prepare() {
        try {
            // On failure prepare returns with mDecoder uninitialized; release checks for that,
            // start and stop do not.
            mDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        // The callback is set before configure, which MediaCodec's asynchronous mode needs.
        mDecoder.setCallback(mDecoderCallback, decodeHandler)
        try {
            // With an invalid surface the codec is neither configured nor started here, and
            // mCodecStarted stays false.
            if (surface.isValid) {
                mDecoder.configure(format, surface, null, 0)
                mDecoder.start()
                mCodecStarted = true
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the pause and wakes a decode thread parked in checkPauseWait, then starts the codec
     * if prepare did not.
     */
    override fun start() {
        synchronized(mPauseLock) {
            mPauseFlag = false
            mPauseLock.notifyAll()
        }
        if (!mCodecStarted) {
            mDecoder.start()
            mCodecStarted = true
        }
    }

    /**
     * The codec keeps running; the output callback blocks in checkPauseWait on its next frame.
     */
    override fun pause() {
        mPauseFlag = true
    }

    /**
     * The flag is cleared before the notifies, so woken waits return and callbacks skip the codec.
     */
    override fun stop() {
        mDecodeFlag = false
        synchronized(mSyncLock) {
            mSyncLock.notifyAll()
        }
        synchronized(mPauseLock) {
            mPauseLock.notifyAll()
        }
        mDecoder.stop()
        mCodecStarted = false
        decodeThread.quitSafely()
    }

    override fun release() {
        if (::mDecoder.isInitialized) {
            mDecoder.release()
        }
        decodeThread.quitSafely()
        super.release()
    }

    /**
     * Waits at most once: if mPlayTime is 1000 and a frame is at 2000, update(150) sets 1500 and
     * wakes it, and the frame is released though still ahead.
     */
    fun checkSyncLock(info: MediaCodec.BufferInfo) {
        synchronized(mSyncLock) {
            if (mDecodeFlag && info.presentationTimeUs > mPlayTime) {
                JalvetecLogger.d("decode too fast " + info.presentationTimeUs + " - " + mPlayTime)
                try {
                    mSyncLock.wait()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun checkPauseWait() {
        synchronized(mPauseLock) {
            // The loop rechecks after each wake, so only start or stop lets the thread through.
            while (mPauseFlag && mDecodeFlag) {
                mPauseLock.wait()
            }
        }
    }

    fun checkDrawLock() {
        synchronized(mDrawLock) {
            mDrawLock.notifyAll()
        }
    }

    override fun update(timeUs: Long): Boolean {
        // Example: update(100) sets 1000, letting frames up to 1000 µs through; it always returns
        // true.
        mPlayTime = timeUs * 10
        synchronized(mSyncLock) {
            mSyncLock.notifyAll()
        }
        return true
    }

    override fun isPlaying(): Boolean {
        return !mPauseFlag
    }

    inner class DecoderCallback: MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            if (!mDecodeFlag) return
            val inputBuffer = mDecoder.getInputBuffer(index)
            inputBuffer?.let {
                val size = extractor.readSampleData(it , 0)
                // A negative size means no samples remain, so an empty end-of-stream buffer is
                // queued.
                if (size < 0) {
                    mDecoder.queueInputBuffer(index,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                } else {
                    val time = extractor.sampleTime
                    JalvetecLogger.t(TAG)
                    JalvetecLogger.d("onInputBufferAvailable，time $time")
                    // The sample is queued with its own timestamp before advancing, so the next
                    // call reads the following sample.
                    mDecoder.queueInputBuffer(index, 0, size, time, 0)
                    extractor.advance()
                }
            }
        }

        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            if (!mDecodeFlag) return
            val colorFormat = mDecoder.getOutputFormat(index).getInteger(MediaFormat.KEY_COLOR_FORMAT)
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("onOutputBufferAvailable $index format $colorFormat")
            mDecoder.getOutputImage(index)?.apply {
                System.currentTimeMillis()
                System.currentTimeMillis()
                checkDrawLock()
            }
            // Pace, then pause, then recheck the flag, since stop may have run while the thread
            // was blocked.
            checkSyncLock(info)
            checkPauseWait()
            if (!mDecodeFlag) return
            // Passing true renders the frame to the configured surface.
            mDecoder.releaseOutputBuffer(index, true)
        }

        override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
            JalvetecLogger.d("onError " + error.localizedMessage)
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {

        }
    }
}
