/*
 * Decodes the first audio track of a file and re-encodes the decoded PCM to AAC, feeding the
 * result to the shared muxer. prepare opens the file with MediaExtractor, picks the track and
 * configures a decoder from its format and an AAC encoder at its sample rate and channel count.
 * startEncode starts both codecs and the single DecodeThread, which is created with the instance
 * and, like any Thread, can be started only once. That thread pulls samples into the decoder,
 * copies each decoded buffer into the encoder and drains it, ending after passing EOS through.
 * Pausing takes effect only once the muxer has started, and stopEncode clears the run flag under
 * mPauseLock, wakes the thread, joins it, then stops the codecs.
 */
package com.jalvetec.framework.utils.media.encoder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.jalvetec.framework.utils.media.MediaMuxerWrapper
import com.jalvetec.xlog.JalvetecLogger
import java.nio.ByteBuffer

/**
 * @param path 音频文件路径
 */
class SoundEncoder(private val path: String, private val id: String, muxer: MediaMuxerWrapper) : BaseEncoder(muxer) {

    /**
     * Written by stopEncode and by the decode thread itself when the decoder reports EOS.
     */
    @Volatile
    private var mIsStartDecode = false

    fun getSoundId() = id

    private var mediaExtractor = MediaExtractor()
    private lateinit var mDecodeMediaCodec: MediaCodec
    private val mDecodeThread = DecodeThread()
    private var mIsAutoPause = false   //是否是自动暂停
    /**
     * Stays true after the first automatic pause, so that pause is applied at most once per
     * instance.
     */
    private var mAutoFlag = false //避免重复执行自动暂停

    override fun prepare() {
        mediaExtractor.setDataSource(path)
        val trackCount = mediaExtractor.trackCount
        var mediaFormat: MediaFormat? = null
        // The labeled run lets return@breaking leave the loop at the first track whose MIME
        // contains "audio"; any later audio tracks are ignored.
        run breaking@{
            for (i in 0 until trackCount) {
                val format = mediaExtractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.contains("audio") == true) {
                    mediaFormat = format
                    mediaExtractor.selectTrack(i)
                    return@breaking
                }
            }
        }
        // A file with no audio track fails here, before any codec is created.
        if (mediaFormat == null) {
            throw  IllegalStateException("audio format is null")
        } else {
            JalvetecLogger.d("audio format $mediaFormat")
            mediaFormat?.let {format ->
                format.setInteger(MediaFormat.KEY_BIT_RATE, 2 * 1000 * 1000)
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0)
                // The decoder is built from the source track's format; decoded PCM is re-encoded
                // to AAC, which every device encodes, at the source's rate and channels and 2,000,000 bps.
                mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                mMediaCodec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                        format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, 2 * 1000 * 1000)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                // Built from the track's own MIME and configured with that format, which now also
                // carries the bit-rate and max-input-size keys set just above.
                mDecodeMediaCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                mDecodeMediaCodec.configure(format, null, null, 0)
            }
        }
    }

    override fun startEncode() {
        mMediaCodec.start()
        // Both codecs are started before the thread so its first dequeue calls find them running.
        mDecodeMediaCodec.start()
        mIsStartDecode = true
        mDecodeThread.start()

    }

    override fun stopEncode() {
        // checkPause tests the flags and waits while holding this lock, so clearing the flag here
        // cannot fall between its test and its wait.
        synchronized(mPauseLock) {
            mIsStartDecode = false
            mPauseLock.notifyAll()
        }
        // Joined before stopping the codecs so the thread no longer calls into them.
        mDecodeThread.join()
        mMediaCodec.stop()
        mDecodeMediaCodec.stop()
        mediaMuxerWrapper.tryStopMuxer()
    }

    override fun releaseEncode() {
        mMediaCodec.release()
        mDecodeMediaCodec.release()
        mediaExtractor.release()
    }

    private fun encode(byteBuf: ByteBuffer, length: Int, presentationTimeUs: Long) {
        // While no input buffer is free, drains encoder output to release one and retries, giving
        // up only when stopEncode clears mIsStartDecode.
        var inputBufIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC)
        while (inputBufIndex < 0 && mIsStartDecode) {
            drain(false)
            inputBufIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC)
        }

        if (inputBufIndex >= 0) {
            val inputBuffer = mMediaCodec.getInputBuffer(inputBufIndex)
            inputBuffer?.let {
                it.clear()
                it.put(byteBuf)
                if (length <= 0) {
                    // send EOS
                    mMediaCodec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                } else {
                    mMediaCodec.queueInputBuffer(inputBufIndex, 0, length, presentationTimeUs, 0)
                }
            }
        }
    }

    private fun checkPause() {
        synchronized(mPauseLock) {
            // Waits once: after any notify, decoding continues, and the next loop pass calls
            // checkPause again.
            if (mIsPause && mIsStartDecode) {
                mPauseLock.wait()
            }
        }
    }

    private var mIsPause: Boolean = false
    private val mPauseLock = Object()

    init {
        muxer.addEncoder(this)
    }

    fun pauseDecode() {
        synchronized(mPauseLock) {
            mIsPause = true
        }
    }

    fun resumeDecode() {
        synchronized(mPauseLock) {
            mIsPause = false
            mPauseLock.notifyAll()
        }
    }

    private inner class DecodeThread : Thread() {

        override fun run() {
            super.run()
            val mediaCodecBufferInfo = MediaCodec.BufferInfo()
            var sawInputEOD = false
            while (mIsStartDecode) {
                // Before the muxer starts, neither the automatic pause nor a requested pause is
                // honored, so decoding runs on.
                if (mediaMuxerWrapper.isMuxerStarted) {
                    if (mIsAutoPause && !mAutoFlag) {
                        pauseDecode()
                        mAutoFlag = true
                    }
                    //暂停逻辑
                    checkPause()
                }
                // Once EOS has been queued to the decoder, no more samples are read or queued.
                if (!sawInputEOD) {  //避免重复写入
                    val index = mDecodeMediaCodec.dequeueInputBuffer(TIMEOUT_USEC)
                    if (index >= 0) {
                        val buffer = mDecodeMediaCodec.getInputBuffer(index)
                        if (buffer != null) {
                            val sampleSize = mediaExtractor.readSampleData(buffer, 0)
                            // A negative size means the extractor is exhausted: send EOS to the
                            // decoder; the loop ends once the decoder outputs EOS.
                            if (sampleSize < 0) {
                                sawInputEOD = true
                                mDecodeMediaCodec.queueInputBuffer(index, 0, 0, 0L,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            } else {
                                // The extractor's timestamp goes to the decoder, while the encoder
                                // is fed PTSUs from the base class instead.
                                val sampleTime = mediaExtractor.sampleTime
                                mDecodeMediaCodec.queueInputBuffer(index, 0, sampleSize, sampleTime, 0)
                                mediaExtractor.advance()
                            }
                        }
                    }
                }
                // Checked again because stopEncode may have cleared the flag during the input
                // step.
                if (mIsStartDecode) {
                    val outputIndex = mDecodeMediaCodec.dequeueOutputBuffer(mediaCodecBufferInfo, TIMEOUT_USEC)
                    if (outputIndex >= 0) {
                        val buffer = mDecodeMediaCodec.getOutputBuffer(outputIndex)
                        if (buffer != null) {
                            encode(buffer, mediaCodecBufferInfo.offset + mediaCodecBufferInfo.size, PTSUs)
                            drain(false)
                        }
                        // The decoded bytes have already been copied into an encoder input buffer
                        // by encode, so the buffer can go back to the decoder.
                        mDecodeMediaCodec.releaseOutputBuffer(outputIndex, mediaCodecBufferInfo.size != 0)
                        if ((mediaCodecBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // If the EOS buffer held no data and its offset was 0, encode above
                            // already saw length 0 and queued EOS; otherwise an explicit empty EOS
                            // is sent here.
                            if (mediaCodecBufferInfo.size != 0) {
                                encode(ByteBuffer.allocate(0), 0, PTSUs)
                            }
                            drain(true)
                            // The thread clears the flag itself so the loop ends after the final
                            // drain, without waiting for stopEncode.
                            mIsStartDecode = false
                        }
                    }
                }
            }
        }
    }
}
