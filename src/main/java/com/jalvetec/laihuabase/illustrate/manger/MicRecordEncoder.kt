/*
 * Records mono 16-bit PCM from the microphone at 44.1 kHz, encodes it to AAC and writes it as one
 * track of the shared muxer. init() builds the AudioRecord and the codec, then starts a worker on
 * the common executor. The worker loops through read, encode and drain until mIsStartRecord is
 * cleared, and then stops and releases everything itself. Sample timestamps come from calcPts,
 * which measures wall time since the first read minus total paused time. pause() and resume()
 * share mPauseLock with checkPause so the worker blocks while paused, and releaseEncode wakes it
 * so it can exit.
 */
package com.jalvetec.laihuabase.illustrate.manger

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import com.jalvetec.framework.utils.media.MediaMuxerWrapper
import com.jalvetec.framework.utils.media.SpeedControlCallback
import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.xlog.JalvetecLogger
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

//录音编码器
class MicRecordEncoder(private val mediaMuxerWrapper: MediaMuxerWrapper) {

    private lateinit var mMediaCodec: MediaCodec
    private lateinit var mAudioRecord: AudioRecord
    /**
     * Last timestamp written by drain, used to keep written timestamps increasing; the worker
     * resets it to 0 when recording starts.
     */
    @Volatile
    private var mLastPts = 0L

    /**
     * -1 means no sample has been timed yet; calcPts records the start time on its first call.
     */
    @Volatile
    private var mStartTime = -1L

    //音频pts的固定偏移，单位us
    private val mOffset = 666L

    /**
     * Guards against adding the audio track to the muxer a second time.
     */
    private val mIsInited = AtomicBoolean(false)

    private val TIMEOUT_USEC = 10000L
    private var mTrackIndex = -1
    private val mBufferInfo = MediaCodec.BufferInfo()

    /**
     * Keeps the worker loop running; stopEncode and releaseEncode clear it.
     */
    private var mIsStartRecord = AtomicBoolean(false)

    /**
     * 每次从AudioRecord读取的字节数
     */
    private val SAMPLES_PER_FRAME = 1024 * 2
    private val MIME_TYPE = "audio/mp4a-latm"

    private val FRAMES_PER_BUFFER = 25
    private val SAMPLE_RATE = 44100

    private val BIT_RATE = 256000
    private var mFPS = 24

    /**
     * 记录是否为暂停状态
     */
    private val mIsPause = AtomicBoolean(false)
    //暂停时间戳
    @Volatile
    private var mPauseStartTime: Long = 0
    //暂停总时间，单位us
    @Volatile
    private var mPauseTotalTime: Long = 0

    private val mPauseLock = Any()
    private val mSpeedControlCallback: SpeedControlCallback by lazy {
        SpeedControlCallback().apply {
            setFixedPlaybackRate(mFPS)
        }
    }

    /**
     * Records when the pause began; the worker stops at its next checkPause, so a read already
     * under way still finishes and is encoded.
     */
    fun pause() {
        mIsPause.set(true)
        mPauseStartTime = System.nanoTime()
    }

    /**
     * Adds the paused span in microseconds to mPauseTotalTime so calcPts subtracts it, e.g. a
     * pause of 2,000,000,000 ns adds 2,000,000 us. The flag is cleared before notifyAll so the
     * woken worker can leave its wait loop.
     */
    fun resume() {
        mIsPause.set(false)
        synchronized(mPauseLock) {
            (mPauseLock as Object).notifyAll()
        }
        mPauseTotalTime += (System.nanoTime() - mPauseStartTime) / 1000
    }

    fun isPause(): Boolean {
        return mIsPause.get()
    }

    fun getPTSUs(): Long {
        return 0
    }

    /**
     * drain encoded data and write them to muxer
     * 从编码器中取出编码数据，送入到MP4中
     * @param endOfStream
     * @param pts
     */
    fun drain(endOfStream: Boolean, pts: Long) {
        // Returns early when init() has not yet created the codec.
        if (!this::mMediaCodec.isInitialized) {
            JalvetecLogger.e("MediaCodex is not initialized!")
            return
        }

        // A zero timeout while ending the stream keeps polling without waiting until the
        // end-of-stream buffer arrives; otherwise it waits up to 10 ms per poll and leaves as soon
        // as nothing is ready.
        val timeOut = if (endOfStream) 0L else TIMEOUT_USEC
        while (true) {
            val outputBufIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, timeOut)
            /*逻辑：
            1.首先对mediaCodec在一次timeout时间处理后的结果进行判断（现有状态还是未进行有效操作）；
            2.其次添加track
            3.最后写入数据*/
            if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break      // out of while
                }
                continue
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Only the first format change adds a track and tries to start the muxer; any
                // later one just ends this drain.
                if (mIsInited.get()) {
                    JalvetecLogger.i("", "========MicRecordEncoder已经添加通道")
                    break
                }
                mIsInited.set(true)
                val format = mMediaCodec.outputFormat
                mTrackIndex = mediaMuxerWrapper.addTrack(format)
                mediaMuxerWrapper.tryStartMuxer()
                JalvetecLogger.i("", "========MicRecordEncoder添加通道")
            } else if (outputBufIndex < 0) {
            } else {
                val encodeData: ByteBuffer? = mMediaCodec.getOutputBuffer(outputBufIndex)
                // Codec-config data gets size 0, so the write below does not treat it as a sample.
                if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    mMediaCodec.outputFormat.setByteBuffer("csd-0", encodeData)
                    mBufferInfo.size = 0
                }
                if (encodeData != null && mBufferInfo.size != 0 && !endOfStream) {
                    encodeData.position(mBufferInfo.offset)
                    encodeData.limit(mBufferInfo.offset + mBufferInfo.size)
                    // The muxer receives timestamps from calcPts at output time, not from the
                    // codec; if one would fall before the last written value, it is set 22 us
                    // after that value instead.
                    if (mIsStartRecord.get()) {
                        mBufferInfo.presentationTimeUs = calcPts()
                        if (mBufferInfo.presentationTimeUs < mLastPts) {
                            mBufferInfo.presentationTimeUs = mLastPts + 22
                            JalvetecLogger.i("", "========pts+22=$mLastPts")
                        }
                        mediaMuxerWrapper.writeSampleData(mTrackIndex, encodeData, mBufferInfo)
                    }
                    mLastPts = mBufferInfo.presentationTimeUs
                    JalvetecLogger.i("", "========222222pts=$mLastPts")
                }
                // Every dequeued buffer goes back to the codec, whether or not it was written.
                mMediaCodec.releaseOutputBuffer(outputBufIndex, false)
                if ((mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break
                }
            }
        }
    }


    fun setFPS(fps: Int) {
        mFPS = fps
    }

    fun init() {
        val minBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer holds 25 reads of 2048 bytes, or 51200 bytes. If the device minimum is
        // larger, e.g. 60000, it becomes (60000 / 2048 + 1) * 2048 * 2 = 30 * 4096 = 122880 bytes.
        var bufferSize = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER
        if (bufferSize < minBufferSize)
            bufferSize =
                (minBufferSize / SAMPLES_PER_FRAME + 1) * SAMPLES_PER_FRAME * 2
        mAudioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )
        // The format matches the AudioRecord settings: 44.1 kHz, one channel, AAC-LC.
        val format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(
            MediaFormat.KEY_CHANNEL_MASK,
            AudioFormat.CHANNEL_IN_MONO
        )
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE)
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        startEncode()
    }


    private fun startEncode() {
        mMediaCodec.start()
        // Set before the worker is submitted so its loop condition is already true when it starts.
        mIsStartRecord.set(true)
        ExecutorServiceManager.newInstance().getCommonExecutor().execute {
            mAudioRecord.startRecording()
            val mReadBuffer = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME)
            //开始录制
            mStartTime = -1L
            // Timing state is reset on the worker so that the first calcPts starts a fresh
            // timeline.
            mPauseStartTime = 0
            mPauseTotalTime = 0
            mLastPts = 0
            while (mIsStartRecord.get()) {
                //暂停时阻塞等待恢复
                checkPause()
                // The timestamp is taken before the blocking read, so it marks when the read
                // began.
                val pts = calcPts()
                mReadBuffer.clear()
                val readBytes = mAudioRecord.read(mReadBuffer, SAMPLES_PER_FRAME)

                // Zero or negative results from read, including error codes, are skipped and the
                // loop reads again.
                if (readBytes > 0) {
                    mReadBuffer.position(readBytes)
                    mReadBuffer.flip()
                    encode(mReadBuffer, readBytes, pts)
                    drain(false, pts)
                }
            }
            // After the loop ends, the worker stops and releases the codec and recorder itself and
            // asks the muxer to stop, so stopEncode and releaseEncode only need to clear the flag.
            mMediaCodec.stop()
            mAudioRecord.stop()
            mMediaCodec.release()
            mAudioRecord.release()
            mediaMuxerWrapper.tryStopMuxer()
        }
    }

    fun stopEncode() {
        //设置编码器关闭状态，录音线程退出循环后自行停止并释放编码器、录音器和混合器
        mIsStartRecord.set(false)
    }

    /**
     * Also clears the pause flag and notifies, so a worker blocked in checkPause wakes, sees the
     * loop flag cleared and runs its cleanup.
     */
    fun releaseEncode() {
        mIsStartRecord.set(false)
        mIsPause.set(false)
        synchronized(mPauseLock) {
            (mPauseLock as Object).notifyAll()
        }
    }

    private fun encode(byteBuffer: ByteBuffer, length: Int, pts: Long) {
        // Waits up to 10 ms for an input buffer; if none frees up, this chunk of PCM is dropped.
        val inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC)
        if (inputBufferIndex >= 0) {
            val inputBuffer: ByteBuffer? = mMediaCodec.getInputBuffer(inputBufferIndex)
            if (inputBuffer != null) {
                inputBuffer.clear()
                inputBuffer.put(byteBuffer)
                // A length of zero or less queues an empty end-of-stream buffer instead of data.
                if (length <= 0) {
                    mMediaCodec.queueInputBuffer(
                        inputBufferIndex, 0, 0,
                        pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    )
                } else {
                    mMediaCodec.queueInputBuffer(
                        inputBufferIndex, 0, length,
                        pts, 0
                    )
                }
            }
        }
    }

    private fun checkPause() {
        synchronized(mPauseLock) {
            // A loop rather than a single wait, so a wakeup that comes while still paused waits
            // again.
            while (mIsPause.get()) {
                (mPauseLock as Object).wait()
            }
        }
    }

    private fun calcPts(): Long {
        // The first call returns just the fixed offset and resets the pause totals. A later call
        // 10,000,000 ns after the start, with 2,000 us paused, returns 10,000 + 666 - 2,000 =
        // 8,666 us.
        if (mStartTime == -1L) {
            mPauseStartTime = 0
            mPauseTotalTime = 0L
            mStartTime = System.nanoTime()
            return mOffset
        } else {
            return (System.nanoTime() - mStartTime) / 1000 + mOffset - mPauseTotalTime
        }
    }
}
