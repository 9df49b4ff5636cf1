package com.jalvetec.framework.utils.media.encoder

import android.media.MediaCodec
import com.jalvetec.framework.utils.media.MediaMuxerWrapper

/**
 * One track of a recording: a MediaCodec encoder whose output [drain] moves into the muxer.
 * The encoder registers with the muxer, which starts once every registered encoder added its
 * track. Subclasses make and configure [mMediaCodec] in [prepare], feed it, and call
 * mediaMuxerWrapper.tryStopMuxer() when they stop.
 */
abstract class BaseEncoder(muxer: MediaMuxerWrapper) {

    protected val mediaMuxerWrapper: MediaMuxerWrapper = muxer

    protected lateinit var mMediaCodec: MediaCodec

    private val mBufferInfo = MediaCodec.BufferInfo()

    /**
     * Index of this encoder's track in the muxer, -1 until its output format is known.
     */
    @Volatile
    protected var mTrackIndex = -1

    private var mLastWrittenPts = -1L
    private var mStartNanos = -1L
    private var mPrevPTSUs = 0L

    init {
        muxer.addEncoder(this)
    }

    abstract fun prepare()

    abstract fun startEncode()

    abstract fun stopEncode()

    abstract fun releaseEncode()

    /**
     * Microseconds since this encoder first asked, never less than the previous answer.
     */
    protected val PTSUs: Long
        get() {
            val now = System.nanoTime()
            if (mStartNanos < 0) mStartNanos = now
            var result = (now - mStartNanos) / 1000
            if (result < mPrevPTSUs) result = mPrevPTSUs
            mPrevPTSUs = result
            return result
        }

    /**
     * Moves all encoded output into the muxer. The first output format adds the track; codec
     * config buffers are not written. With endOfStream it keeps waiting (a bounded time) until
     * the codec reports the end of the stream.
     */
    protected fun drain(endOfStream: Boolean) {
        if (!this::mMediaCodec.isInitialized) return
        var tries = 0
        while (true) {
            val index = try {
                mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC)
            } catch (e: IllegalStateException) {
                return
            }
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!endOfStream || ++tries > MAX_EOS_TRIES) return
                }
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (mTrackIndex < 0) {
                        mTrackIndex = mediaMuxerWrapper.addTrack(mMediaCodec.outputFormat)
                        mediaMuxerWrapper.tryStartMuxer()
                    }
                }
                index < 0 -> {
                    // output buffers changed (old API): nothing to do
                }
                else -> {
                    val data = mMediaCodec.getOutputBuffer(index)
                    if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        // the muxer takes the codec config from the track format
                        mBufferInfo.size = 0
                    }
                    if (data != null && mBufferInfo.size > 0 && mTrackIndex >= 0) {
                        data.position(mBufferInfo.offset)
                        data.limit(mBufferInfo.offset + mBufferInfo.size)
                        if (mBufferInfo.presentationTimeUs <= mLastWrittenPts) {
                            // the muxer needs rising times on a track
                            mBufferInfo.presentationTimeUs = mLastWrittenPts + 1
                        }
                        mediaMuxerWrapper.writeSampleData(mTrackIndex, data, mBufferInfo)
                        mLastWrittenPts = mBufferInfo.presentationTimeUs
                    }
                    mMediaCodec.releaseOutputBuffer(index, false)
                    if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    companion object {
        const val TIMEOUT_USEC = 10_000L
        private const val MAX_EOS_TRIES = 100
    }
}
