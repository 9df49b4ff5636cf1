package com.linx.mediakit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.opengl.GLES20
import com.jalvetec.egltools.gl.common.GLCommon
import com.jalvetec.egltools.gl.common.GLConstants
import com.jalvetec.egltools.gl.common.GLUtil
import com.jalvetec.egltools.gl.common.draw
import com.jalvetec.egltools.gl.egl.GLThread
import com.jalvetec.egltools.gl.program.Texture2dProgram
import com.jalvetec.egltools.gl.shader.BaseShader
import com.jalvetec.egltools.gl.shader.Shader
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Frames of one video file by time. [getFrame] decodes the frame closest to the time (ms), scales it
 * to width x height (the video's own size when 0) and, for a shader other than the plain
 * [BaseShader], draws it through that shader on an off-screen GL context. Frames arrive on the
 * single thread of this kit, paired with their time.
 */
class VideoKit @JvmOverloads constructor(
    val path: String,
    private val shader: Shader = BaseShader(),
    private val width: Int = 0,
    private val height: Int = 0
) {
    private val retriever = MediaMetadataRetriever().apply { setDataSource(path) }
    private val scheduler = Schedulers.single()
    @Volatile
    private var released = false

    private var glThread: GLThread? = null
    private var program: Texture2dProgram? = null
    private var inTexture = GLConstants.NO_TEXTURE
    private var outTexture = GLConstants.NO_TEXTURE
    private var fbo = -1

    /** Duration in microseconds. */
    fun getDuration(): Long {
        val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        return ms * 1000
    }

    fun getFrame(timeMs: Int): Single<Pair<Long, Bitmap>> = getFrame(timeMs.toLong())

    fun getFrame(timeMs: Long): Single<Pair<Long, Bitmap>> = Single.fromCallable {
        check(!released) { "VideoKit of $path is released" }
        val frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
            ?: throw IllegalStateException("No frame at $timeMs ms in $path")
        val scaled = scale(frame)
        val result = if (shader.javaClass == BaseShader::class.java) scaled else applyShader(scaled)
        Pair(timeMs, result)
    }.subscribeOn(scheduler)

    fun release() {
        if (released) return
        released = true
        scheduler.scheduleDirect {
        glThread?.let { thread ->
            thread.post({
                program?.release()
                GLCommon.deleteTexture(inTexture)
                GLCommon.deleteTexture(outTexture)
                if (fbo != -1) GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
            }, false)
            thread.release()
        }
        glThread = null
        try {
            retriever.release()
        } catch (e: Exception) {
        }
        }
    }

    private fun scale(frame: Bitmap): Bitmap {
        val w = if (width > 0) width else frame.width
        val h = if (height > 0) height else frame.height
        if (w == frame.width && h == frame.height) return frame
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(frame, null, Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
        frame.recycle()
        return out
    }

    private fun applyShader(input: Bitmap): Bitmap {
        val w = input.width
        val h = input.height
        val thread = glThread ?: GLThread("VideoKit").also {
            it.init()
            glThread = it
        }
        var output: Bitmap? = null
        thread.execute({
            if (program == null) {
                program = Texture2dProgram(shader)
                outTexture = GLCommon.createTexture()
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outTexture)
                GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
                )
                val ids = IntArray(1)
                GLES20.glGenFramebuffers(1, ids, 0)
                fbo = ids[0]
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
                GLES20.glFramebufferTexture2D(
                    GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outTexture, 0
                )
            }
            inTexture = GLCommon.loadTexture(input, inTexture)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
            GLES20.glViewport(0, 0, w, h)
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // Bitmap rows are uploaded top first and glReadPixels returns the bottom row first,
            // so drawing with the unflipped coordinates gives an upright result.
            draw(program!!, GLCommon.fullVertexBuffer, GLCommon.textureBuffer, inTexture, GLUtil.IDENTITY_MATRIX)
            val buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
            GLUtil.checkGlError("VideoKit readPixels")
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            buffer.rewind()
            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(buffer) }
        }, false)
        input.recycle()
        return output!!
    }
}
