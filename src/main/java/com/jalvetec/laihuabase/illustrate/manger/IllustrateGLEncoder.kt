/*
 * Encodes frames drawn with OpenGL into H.264 video and hands the output to a shared muxer
 * wrapper. prepare() must run first. It configures an encoder that takes its input from a surface,
 * binds that surface to a GL thread that shares the caller's EGL context, and only then lets
 * runOnGL and postOnGL accept tasks. Callers draw each frame through onDrawFrame, which runs on
 * the GL thread, drains earlier output, then stamps the new frame and swaps it into the encoder.
 * done() posts the final end-of-stream sequence onto the same thread and ends by releasing the
 * codec and the GL thread.
 */
package com.jalvetec.laihuabase.illustrate.manger

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.opengl.EGLContext
import android.os.Build
import com.jalvetec.egltools.gl.egl.GLThread
import com.jalvetec.framework.utils.media.MediaMuxerWrapper
import com.jalvetec.framework.utils.media.encoder.BaseEncoder
import com.jalvetec.xlog.JalvetecLogger

class IllustrateGLEncoder(muxerWrapper: MediaMuxerWrapper, val eglContext: EGLContext, val width: Int, val height: Int, val bitRate: Int) :
    BaseEncoder(muxerWrapper) {
    /**
     * Set only at the end of prepare(); until then runOnGL and postOnGL drop their tasks without
     * running them.
     */
    private var mIsInit = false
    private val mGLThread = GLThread()

    private val MIME_VIDEO_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
    private val FRAME_RATE = 24
    private val IFRAME_INTERVAL = 1 //I帧间隔1S

    override fun prepare() {

        val mediaCodec = MediaCodec.createEncoderByType(MIME_VIDEO_TYPE)
        mMediaCodec = mediaCodec
        val mediaFormat = MediaFormat.createVideoFormat(MIME_VIDEO_TYPE, width, height)
        // The surface color format tells the codec that its input comes from createInputSurface
        // rather than from byte buffers.
        mediaFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        JalvetecLogger.d("创建编码器，使用码率$bitRate")
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        mediaFormat.setInteger(
            MediaFormat.KEY_I_FRAME_INTERVAL,
            IFRAME_INTERVAL
        )
        setBitrateControl(mMediaCodec, mediaFormat)
        mMediaCodec.reset()
        mMediaCodec.configure(
            mediaFormat,
            null,
            null, MediaCodec.CONFIGURE_FLAG_ENCODE
        )
        // Must come after configure and before start; GL renders into this surface, so frames
        // never pass through input byte buffers.
        val surface = mMediaCodec.createInputSurface()
        mGLThread.init(surface, eglContext)
        mIsInit = true
    }

    private fun setBitrateControl(mediaCodec: MediaCodec, mediaFormat: MediaFormat) {
        val mediaCodecInfo = mediaCodec.codecInfo
        val bpsRange = mediaCodecInfo.getCapabilitiesForType(MIME_VIDEO_TYPE)
            .encoderCapabilities
        // Writes variable bitrate mode into the format, which configure reads next.
        var bpsControlStrategy = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
        if (Build.MANUFACTURER.equals("samsung", true)) {
            bpsControlStrategy = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
        }
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, bpsControlStrategy)
    }

    override fun startEncode() {
        mMediaCodec.start()
    }

    override fun stopEncode() {
        done()
    }

    override fun releaseEncode() {
        // The codec is released first, then queued GL tasks are dropped and the GL thread itself
        // is released; done() calls this as its last step.
        mMediaCodec.release()
        mGLThread.removeAllCallback()
        mGLThread.release()
    }

    /**
     * 在利用[onDrawFrame]将画面绘制到编码器的[Surface][MediaCodec.createInputSurface]之前，
     * 可以先调用[runOnGL]去做一些其他的操作（例如bitmap的创建销毁）
     *
     * @see onDrawFrame
     * */
    fun onDrawFrame(timeNs: Long, onDraw: () -> Unit) {
        // Draining first frees output buffers so the encoder can keep taking surface frames; the
        // presentation time must be set before swapBuffers, which submits the drawn frame.
        runOnGL {
            val eglHelper = mGLThread.egl
            drainEncoder(false)
            onDraw()
            eglHelper.setPresentationTime(timeNs)
            eglHelper.swapBuffers()
        }
    }

    fun runOnGL(task: () -> Unit) {
        if (mIsInit) {
            mGLThread.execute(task, false)
        }
    }

    fun postOnGL(task: () -> Unit) {
        if (mIsInit) {
            mGLThread.post(task)
        }
    }

    fun removeAllCallback() {
        mGLThread.removeAllCallback()
    }

    /**
     * 当用这个IllustrateGlEncoder的surface绘制完最后一帧后执行，
     * 结束后用通过[runOnGL],[postOnGL]等在这个encoder上post一个runnable
     * 不然不保证这个Runnable会被执行
     * */
    fun done() {
        mGLThread.post({
            // Signalling end of stream before the final drain lets it collect the last buffers
            // before the codec is stopped and released.
            drainEncoder(true)
            mMediaCodec.stop()
            mediaMuxerWrapper.tryStopMuxer()
            releaseEncode()
        }, false)
    }


    private fun drainEncoder(endOfStream: Boolean) {
        // signalEndOfInputStream is only accepted by surface-input encoders, which is how
        // prepare() set this one up.
        if (endOfStream) {
            mMediaCodec.signalEndOfInputStream()   // 输入流到此为止
        }
        drain(endOfStream)
    }
}
