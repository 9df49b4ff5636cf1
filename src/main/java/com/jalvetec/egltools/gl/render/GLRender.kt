/*
 * Renders a texture either to the currently bound framebuffer at view size or into a private RGBA
 * texture attached to its own framebuffer, and both paths go through drawTexture with a matrix
 * from mvp(). The programs, the offscreen texture and the framebuffer are GL objects created on
 * first use, so every call, release() included, must be made on the thread holding the same EGL
 * context. The offscreen texture is recreated whenever the requested size changes, and its id is
 * owned by this renderer.
 */
package com.jalvetec.egltools.gl.render

import android.opengl.GLES20
import android.opengl.Matrix
import com.jalvetec.egltools.gl.common.GLCommon
import com.jalvetec.egltools.gl.common.GLConstants
import com.jalvetec.egltools.gl.program.Texture2dProgram

/**
 * Draws textures (2D or OES) into a view of the size set with [setViewSize], centred and fitted
 * inside it with their aspect ratio kept, after rotation (degrees, multiples of 90) and flips.
 * Programs are created lazily on the GL thread that first draws; [release] frees them there.
 */
class GLRender {
    /**
     * These stay 0 until setViewSize, and while either is 0 drawFrameOnScreen draws nothing.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * One program per texture format, created the first time that format is drawn.
     */
    private var program2d: Texture2dProgram? = null
    private var programOes: Texture2dProgram? = null

    /**
     * Each getter call returns a new buffer, so these two belong to this renderer.
     */
    private val vertexBuffer = GLCommon.fullVertexBuffer
    private val textureBuffer = GLCommon.textureBuffer

    /**
     * -1 and NO_TEXTURE mean the offscreen target has not been created yet.
     */
    private var offscreenFbo = -1
    private var offscreenTexture = GLConstants.NO_TEXTURE
    private var offscreenWidth = 0
    private var offscreenHeight = 0

    fun setViewSize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }

    /** Draws into the framebuffer bound now (the window surface), over the whole view. */
    fun drawFrameOnScreen(
        texture: Int, format: GLConstants.TextureFormat, width: Int, height: Int,
        rotation: Int, flipHorizontal: Boolean, flipVertical: Boolean
    ) {
        if (texture < 0 || viewWidth <= 0 || viewHeight <= 0) return
        GLES20.glViewport(0, 0, viewWidth, viewHeight)
        GLES20.glEnable(GLES20.GL_BLEND)
        // ONE / ONE_MINUS_SRC_ALPHA blending expects premultiplied colour, such as what
        // CurtainShader outputs.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        drawTexture(texture, format, mvp(width, height, viewWidth, viewHeight, rotation, flipHorizontal, flipVertical))
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Draws the texture into this renderer's own width x height 2D texture (kept between calls)
     * and returns that texture's id.
     */
    fun drawFrameOffScreen(
        texture: Int, format: GLConstants.TextureFormat, width: Int, height: Int,
        rotation: Int, flipHorizontal: Boolean, flipVertical: Boolean
    ): Int {
        ensureOffscreen(width, height)
        val saved = IntArray(1)
        // The current framebuffer binding is saved so it can be restored after drawing offscreen.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, saved, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offscreenFbo)
        GLES20.glViewport(0, 0, width, height)
        // Clearing to transparent black leaves the parts outside the fitted picture at alpha 0.
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Source and target sizes are equal, so the scale stays 1 unless a 90 or 270 rotation
        // swaps the sides: 1280 x 720 at 90 degrees gives w=720, h=1280, scale 0.5625, and x/y
        // scales of about 0.316 and 1.0.
        drawTexture(texture, format, mvp(width, height, width, height, rotation, flipHorizontal, flipVertical))
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, saved[0])
        // The view viewport is restored only when a view size is known.
        if (viewWidth > 0 && viewHeight > 0) GLES20.glViewport(0, 0, viewWidth, viewHeight)
        return offscreenTexture
    }

    fun release() {
        program2d?.release()
        program2d = null
        programOes?.release()
        programOes = null
        if (offscreenFbo != -1) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(offscreenFbo), 0)
            offscreenFbo = -1
        }
        // deleteTexture skips NO_TEXTURE, so this is safe to call before anything offscreen was
        // created.
        GLCommon.deleteTexture(offscreenTexture)
        offscreenTexture = GLConstants.NO_TEXTURE
    }

    private fun drawTexture(texture: Int, format: GLConstants.TextureFormat, mvp: FloatArray) {
        val program = if (format == GLConstants.TextureFormat.Texture_Oes) {
            programOes ?: Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT).also { programOes = it }
        } else {
            program2d ?: Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D).also { program2d = it }
        }
        // A new identity texture matrix is made for each draw.
        val texMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        // Both strides are 8 bytes, for 2 floats of 4 bytes per vertex.
        program.draw(mvp, vertexBuffer, 0, 4, 2, 8, texMatrix, textureBuffer, texture, 8)
    }

    private fun ensureOffscreen(width: Int, height: Int) {
        // The target is kept while the size is unchanged; any size change frees the old
        // framebuffer and texture and makes new ones.
        if (offscreenFbo != -1 && width == offscreenWidth && height == offscreenHeight) return
        if (offscreenFbo != -1) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(offscreenFbo), 0)
            GLCommon.deleteTexture(offscreenTexture)
        }
        offscreenTexture = GLCommon.createTexture()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, offscreenTexture)
        // Passing null data allocates width x height RGBA storage without uploading any pixels.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
        )
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        val fbo = IntArray(1)
        GLES20.glGenFramebuffers(1, fbo, 0)
        offscreenFbo = fbo[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offscreenFbo)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, offscreenTexture, 0
        )
        // This leaves the default framebuffer bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        offscreenWidth = width
        offscreenHeight = height
    }

    companion object {
        /**
         * Matrix that rotates and flips the unit quad, then scales it so a width x height picture
         * fits (centre inside) a targetWidth x targetHeight viewport.
         */
        fun mvp(
            width: Int, height: Int, targetWidth: Int, targetHeight: Int,
            rotation: Int, flipHorizontal: Boolean, flipVertical: Boolean
        ): FloatArray {
            // Example with rotation 0: a 1920 x 1080 picture in a 1080 x 1920 target gives scale
            // min(0.5625, 1.78) = 0.5625, so x scales to 1.0 and y to about 0.316, which leaves
            // bars above and below the picture.
            val m = FloatArray(16)
            Matrix.setIdentityM(m, 0)
            // 90 and 270 (and -90) swap the picture's width and height for the fit, because the
            // rotation happens before the scaling.
            val rotated = (rotation / 90) % 2 != 0
            val w = (if (rotated) height else width).toFloat()
            val h = (if (rotated) width else height).toFloat()
            if (w > 0 && h > 0 && targetWidth > 0 && targetHeight > 0) {
                val scale = minOf(targetWidth / w, targetHeight / h)
                Matrix.scaleM(m, 0, w * scale / targetWidth, h * scale / targetHeight, 1f)
            }
            // Because scaleM and rotateM post-multiply, a vertex is flipped first, then rotated,
            // then scaled; the negative angle turns the picture clockwise by rotation degrees.
            if (rotation % 360 != 0) Matrix.rotateM(m, 0, -rotation.toFloat(), 0f, 0f, 1f)
            Matrix.scaleM(m, 0, if (flipHorizontal) -1f else 1f, if (flipVertical) -1f else 1f, 1f)
            return m
        }
    }
}
