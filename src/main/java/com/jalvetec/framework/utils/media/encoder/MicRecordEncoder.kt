/*
 * Records mono 16-bit PCM from the microphone at 44100 Hz and encodes it to AAC-LC, handing
 * encoder output to the shared muxer through the base class's drain. Calls must go in order:
 * prepare builds the AudioRecord and codec, startEncode starts the codec and a recording thread,
 * stopEncode ends that thread and stops everything, and releaseEncode frees both. The recording
 * thread reads chunks, queues each into the codec and drains it. Pausing is shared through
 * mPauseLock: pauseEncode sets a flag, and the thread blocks between reads until resumeEncode or
 * stopEncode notifies the lock.
 */
package com.jalvetec.framework.utils.media.encoder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import com.jalvetec.framework.utils.media.MediaMuxerWrapper
import java.nio.ByteBuffer

class MicRecordEncoder(muxer: MediaMuxerWrapper) : BaseEncoder(muxer) {

    /**
     * Assigned in prepare, so prepare must run before startEncode or stopEncode, or lateinit
     * access throws.
     */
    @Volatile
    private lateinit var mAudioRecord: AudioRecord
    /**
     * Used as a byte count, both for the direct buffer capacity and the read size, so each read
     * returns at most 2048 bytes, which is 1024 mono 16-bit samples.
     */
    private val SAMPLES_PER_FRAME = 2048
    private val MIME_TYPE = "audio/mp4a-latm"
    private val FRAMES_PER_BUFFER = 25
    private val SAMPLE_RATE = 44100
    private val BIT_RATE = 256000
    private var mFPS = 24

    @Volatile
    private var mIsStartRecord = false
    private var mRecordThread: Thread? = null

    fun setFPS(fps: Int) {
        mFPS = fps
    }

    private var mIsPause: Boolean = false
    private val mPauseLock = Object()

    init {
        muxer.addEncoder(this)
    }

    fun pauseEncode() {
        // Set without the lock; the thread sees it at its next checkPause, so the read in progress
        // still completes.
        mIsPause = true
    }

    fun isPauseEncode() = mIsPause

    fun resumeEncode() {
        mIsPause = false
        synchronized(mPauseLock) {
            mPauseLock.notifyAll()
        }
    }

    override fun prepare() {
        var minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Defaults to 2048 * 25 = 51200 bytes; if the device minimum is larger, for example 60000,
        // it becomes (60000 / 2048 + 1) * 2048 * 2 = 30 * 4096 = 122880.
        var bufferSize = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER
        if (bufferSize < minBufferSize)
            bufferSize = (minBufferSize / SAMPLES_PER_FRAME + 1) * SAMPLES_PER_FRAME * 2
        mAudioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )

        val format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO)
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE)
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    override fun startEncode() {
        mMediaCodec.start()
        mIsStartRecord = true
        mRecordThread = RecordThread().also { it.start() }
    }

    override fun stopEncode() {
        // The flag is cleared before notifying so a paused thread wakes, leaves checkPause and
        // exits its loop; join then waits for the EOS and final drain before the codec is stopped.
        mIsStartRecord = false
        synchronized(mPauseLock) {
            mPauseLock.notifyAll()
        }
        mRecordThread?.join()
        mRecordThread = null
        mAudioRecord.stop()
        mMediaCodec.stop()
        mediaMuxerWrapper.tryStopMuxer()
    }

    override fun releaseEncode() {
        mMediaCodec.release()
        mAudioRecord.release()
    }

    /**
     * Waits up to TIMEOUT_USEC for one input buffer; if none is free, this chunk is not queued.
     */
    private fun encode(byteBuf: ByteBuffer, length: Int, presentationTimeUs: Long) {
        val inputBufIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC)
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
            // Loops rather than waiting once, so it stays blocked on spurious wakeups and leaves
            // when either resume clears mIsPause or stop clears mIsStartRecord.
            while (mIsPause && mIsStartRecord) {
                mPauseLock.wait()
            }
        }
    }

    private fun calcPts(): Long {
        // Converts the monotonic clock to microseconds, for example 5,000,000,000 ns becomes
        // 5,000,000 us; it is taken just before each read.
        return System.nanoTime() / 1000
    }

    private inner class RecordThread : Thread() {

        override fun run() {
            super.run()
            mAudioRecord.startRecording()
            val directBuffer = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME)
            while (mIsStartRecord) {
                // Blocks here while paused, until resumeEncode or stopEncode notifies the lock.
                checkPause()
                val pts = calcPts()
                directBuffer.clear()
                val readBytes = mAudioRecord.read(directBuffer, SAMPLES_PER_FRAME)
                if (readBytes > 0) {
                    // AudioRecord.read with a ByteBuffer does not move its position, so the
                    // position is set to the byte count and flipped, leaving limit = readBytes and
                    // position 0 for the copy in encode.
                    directBuffer.position(readBytes)
                    directBuffer.flip()
                    encode(directBuffer, readBytes, pts)
                    drain(false)
                }
            }
            // A zero-length buffer makes encode queue EOS; drain(true) then flushes the encoder
            // until it reports end of stream.
            encode(ByteBuffer.allocate(0), 0, calcPts())
            drain(true)
        }
    }
}
