/*
 * Encodes frames drawn with OpenGL into an H.264 video track that is written through a shared
 * muxer. prepare sets up a MediaCodec encoder that takes its input from a surface, gives that
 * surface and the given EGL context to a GLThread, and then starts the encoder. Each onDrawFrame
 * call queues work on the GL thread. That work first moves finished output into the muxer, then
 * runs the caller's drawing, stamps the frame time and swaps buffers to send the frame to the
 * encoder. The muxer track is added only when the encoder first reports its output format, and
 * init must run before any frame is drawn.
 */
package com.jalvetec.laihuabase.illustrate.manger

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.opengl.EGLContext
import com.jalvetec.egltools.gl.egl.GLThread
import com.jalvetec.framework.utils.media.MediaMuxerWrapper
import com.jalvetec.xlog.JalvetecLogger

class NewGLEncoder(val mMuxer: MediaMuxerWrapper, val eglContext: EGLContext, val path: String,
                   val width: Int, val height: Int, val bitRate: Int) {

    private val MIME_TYPE = "video/avc"    // H.264 Advanced Video
    private val FRAME_RATE = 24
    /**
     * KEY_I_FRAME_INTERVAL is given in seconds, so at 24 fps this asks for about one key frame
     * every 960 frames.
     */
    private val IFRAME_INTERVAL = 40
    /**
     * Becomes true once the track has been added and the muxer started, and a second format change
     * is then rejected.
     */
    private var mMuxerStarted = false
    private lateinit var mEncoder: MediaCodec
    private lateinit var mBufferInfo: MediaCodec.BufferInfo
    private val mGLThread = GLThread()
    private var mIsInited = false
    /**
     * Stays -1 until the encoder reports its output format, and writeSampleData uses it after
     * that.
     */
    private var mTrackIndex = -1
    private val mTrackLock = Object()

    fun isInited(): Boolean {
        return mIsInited
    }

    fun init() {
        prepare(width, height, bitRate)
    }

    fun onDrawFrame(timeNs: Long, onDraw: () -> Unit) {
        mGLThread.execute({
            // Drains with endOfStream false, so the dequeue timeout is 0 and it only collects
            // output that earlier frames have already produced, without blocking the GL thread.
            drainEncoder(false)
            onDraw()
            // timeNs becomes the timestamp of this frame in the encoded stream, so it has to be
            // set before swapBuffers submits the frame.
            mGLThread.egl.setPresentationTime(timeNs)
            mGLThread.egl.swapBuffers()
        }, false)
    }

    fun done(callback: () -> Unit) {
        // Only drops GL work still queued on the thread.
        mGLThread.removeAllCallback()
    }

    private fun prepare(width: Int, height: Int, bitRate: Int) {
        // MediaCodec类可以处理将单个数据发送到硬件单元的较低级别的类
        mBufferInfo = MediaCodec.BufferInfo()
        val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height)

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        // 设置一些属性。 不能指定其中的一些可能会导致MediaCodec出现问题配置（）调用引发无用信息的异常。
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        // Raw key string that requests variable bitrate mode.
        format.setInteger("bitrate-mode", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE)
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // createInputSurface has to come after configure and before start, which is why these
        // three calls run in this order.
        val surface = mEncoder.createInputSurface()
        // The GL thread renders into the encoder's input surface and shares eglContext, so
        // resources from that context can be drawn.
        mGLThread.init(surface, eglContext)
        mEncoder.start()

        // Resets the muxer state, so the first format change after preparing adds a new track.
        mTrackIndex = -1
        mMuxerStarted = false
        mIsInited = true
    }

    private fun releaseEncoder() {
        mEncoder.stop()
        mEncoder.release()
        try {
            // A failure to stop the muxer is only logged, so the GL thread is still released.
            mMuxer.tryStopMuxer()
        }catch (e: Exception) {
            JalvetecLogger.e("muxer stop : ${e.localizedMessage}")
        }
        mGLThread.release()
        mIsInited = false
    }

    private fun drainEncoder(endOfStream: Boolean) {
        val TIMEOUT_USEC = 10000L
        if (endOfStream) {
            mEncoder.signalEndOfInputStream()
        }
        var encoderOutputBuffers = mEncoder.outputBuffers
        while (true) {
            // With endOfStream true, each dequeue waits up to 10 ms, and the loop continues past
            // INFO_TRY_AGAIN_LATER until the end-of-stream flag arrives.
            val encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, if (!endOfStream) 0 else TIMEOUT_USEC)
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) { // 如果是录制结束了，则进行等待
                if (!endOfStream) {
                    break
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) { // 获取output buffers,可以理解为数据通道被替换了
                // The old array is stale after this status, so later indices have to be looked up
                // in the new one.
                encoderOutputBuffers = mEncoder.outputBuffers
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { // 说明format change了
                if (mMuxerStarted) {
                    throw RuntimeException("format changed twice")
                }
                // This format carries the codec-specific data, which is why config buffers are not
                // written as samples below.
                val newFormat = mEncoder.outputFormat
                // now that we have the Magic Goodies, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat)
                mMuxer.tryStartMuxer()
                mMuxerStarted = true
            } else if (encoderStatus < 0) {
                // unexpected status, ignored
            } else {
                val encodedData = encoderOutputBuffers[encoderStatus]
                        ?: throw RuntimeException("encoderOutputBuffer $encoderStatus was null")
                // Codec config output is already part of the track format, so its size is set to 0
                // and nothing is written for it.
                if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    mBufferInfo.size = 0
                }
                if (mBufferInfo.size != 0) {
                    // Restricts the buffer to the valid region, for example offset 0 and size 4000
                    // gives the bytes 0 to 3999.
                    encodedData.position(mBufferInfo.offset)
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size)
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo)
                }

                // 释放掉buffer(丢给buffer队列)
                mEncoder.releaseOutputBuffer(encoderStatus, false)
                // Both branches leave the loop; only the log message differs.
                if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    if (!endOfStream) {
                        JalvetecLogger.d("reached end of stream unexpectedly")
                        break
                    } else {
                        JalvetecLogger.d("end of stream reached")
                        break
                    }
                }
            }
        }
    }
}
