package com.jalvetec.framework.utils.media.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.opengl.EGL14
import com.jalvetec.egltools.gl.egl.EglHelper
import com.jalvetec.framework.utils.media.MediaMuxerWrapper

/**
 * H.264 video track drawn with GL. prepare() makes the codec's input surface current with a
 * GL context of its own on the calling thread; frames are then drawn on that same thread with
 * [onDrawFrame] (textures used by the drawing must be made on it as well).
 */
class GLEncoder(muxer: MediaMuxerWrapper, val width: Int, val height: Int, val bitRate: Int) : BaseEncoder(muxer) {

    private val mEgl = EglHelper()
    private var mIsInit = false

    override fun prepare() {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE)
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val surface = mMediaCodec.createInputSurface()
        mEgl.init(surface, EGL14.EGL_NO_CONTEXT)
        mEgl.makeCurrent()
        mIsInit = true
    }

    override fun startEncode() {
        mMediaCodec.start()
    }

    /**
     * Drains what the codec has ready, lets onDraw draw the frame and hands it to the codec with
     * the presentation time timeNs (nanoseconds).
     */
    fun onDrawFrame(timeNs: Long, onDraw: () -> Unit) {
        if (!mIsInit) return
        drain(false)
        mEgl.makeCurrent()
        onDraw()
        mEgl.setPresentationTime(timeNs)
        mEgl.swapBuffers()
    }

    override fun stopEncode() {
        if (!mIsInit) return
        mMediaCodec.signalEndOfInputStream()
        drain(true)
        mMediaCodec.stop()
        mediaMuxerWrapper.tryStopMuxer()
    }

    override fun releaseEncode() {
        if (!mIsInit) return
        mIsInit = false
        mMediaCodec.release()
        mEgl.release()
    }

    companion object {
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val FRAME_RATE = 24
        private const val IFRAME_INTERVAL = 1
    }
}
