package com.jalvetec.egltools.gl.common

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.FloatBuffer

object GLCommon {

    /** Full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
    private val FULL_RECTANGLE_COORDS = floatArrayOf(
        -1.0f, -1.0f,
        1.0f, -1.0f,
        -1.0f, 1.0f,
        1.0f, 1.0f
    )
    private val FULL_RECTANGLE_TEX_COORDS = floatArrayOf(
        0.0f, 0.0f,
        1.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 1.0f
    )
    /** Same as the texture coordinates with v flipped, for bitmaps uploaded top row first. */
    private val FLIP_VERTICAL_TEX_COORDS = floatArrayOf(
        0.0f, 1.0f,
        1.0f, 1.0f,
        0.0f, 0.0f,
        1.0f, 0.0f
    )

    @JvmStatic
    val fullVertexBuffer: FloatBuffer get() = GLUtil.createFloatBuffer(FULL_RECTANGLE_COORDS)

    @JvmStatic
    val textureBuffer: FloatBuffer get() = GLUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS)

    @JvmStatic
    val flipVerticalTextureBuffer: FloatBuffer get() = GLUtil.createFloatBuffer(FLIP_VERTICAL_TEX_COORDS)

    /** Creates a texture of the given target with linear filtering and clamped edges. */
    @JvmStatic
    fun createTexture(format: GLConstants.TextureFormat = GLConstants.TextureFormat.Texure2D): Int {
        val target = target(format)
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(target, 0)
        GLUtil.checkGlError("createTexture")
        return ids[0]
    }

    /** Uploads the bitmap into a new 2D texture and returns its id. */
    @JvmStatic
    fun loadTexture(bitmap: Bitmap): Int = loadTexture(bitmap, GLConstants.NO_TEXTURE)

    /** Uploads the bitmap into textureId (a new texture when it is -1) and returns the id used. */
    @JvmStatic
    fun loadTexture(bitmap: Bitmap, textureId: Int): Int {
        val id = if (textureId == GLConstants.NO_TEXTURE) createTexture() else textureId
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLUtil.checkGlError("loadTexture")
        return id
    }

    @JvmStatic
    fun deleteTexture(textureId: Int) {
        if (textureId != GLConstants.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        }
    }

    /**
     * Copies width x height pixels of srcTexture into dstTexture through a framebuffer. GLES 2 can only
     * attach 2D textures to a framebuffer, so an OES source answers false (draw it into a 2D texture first).
     */
    @JvmStatic
    fun copyTexture(
        format: GLConstants.TextureFormat,
        srcTexture: Int,
        dstTexture: Int,
        width: Int,
        height: Int
    ): Boolean {
        if (format != GLConstants.TextureFormat.Texure2D || srcTexture < 0 || dstTexture < 0) return false
        val fbo = IntArray(1)
        val saved = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saved, 0)
        GLES20.glGenFramebuffers(1, fbo, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, srcTexture, 0
        )
        var ok = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE
        if (ok) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dstTexture)
            GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 0, 0, width, height, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            ok = GLES20.glGetError() == GLES20.GL_NO_ERROR
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saved[0])
        GLES20.glDeleteFramebuffers(1, fbo, 0)
        return ok
    }

    @JvmStatic
    fun target(format: GLConstants.TextureFormat): Int =
        if (format == GLConstants.TextureFormat.Texture_Oes) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
}
