/*
 * Builds one GL program at construction from the shader's vertex source and either the shader's
 * fragment source or the built-in external-texture fragment, then looks up the attribute and
 * uniform locations by name. Each draw() call sets the program, texture, matrices and attributes,
 * draws, and unbinds them again. After release() programHandle is 0 and the object must not be
 * drawn with.
 */
package com.jalvetec.egltools.gl.program

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.jalvetec.egltools.gl.common.GLUtil
import com.jalvetec.egltools.gl.shader.BaseShader
import com.jalvetec.egltools.gl.shader.Shader
import java.nio.FloatBuffer

/**
 * A GL program that draws a texture (2D or external OES) onto a quad. Must be created and used on
 * the thread holding the EGL context.
 */
class Texture2dProgram private constructor(val programType: ProgramType, shader: Shader) {

    /**
     * TEXTURE_EXT selects the OES target and the built-in samplerExternalOES fragment shader;
     * TEXTURE_2D uses the shader's own fragment.
     */
    enum class ProgramType {
        TEXTURE_2D,
        TEXTURE_EXT
    }

    /**
     * With no shader given, BaseShader supplies the sources.
     */
    constructor(programType: ProgramType) : this(programType, BaseShader())

    /** A 2D program made from the shader's own sources. */
    constructor(shader: Shader) : this(ProgramType.TEXTURE_2D, shader)

    /**
     * This must match the sampler type of the fragment shader, because draw() binds the texture to
     * this target.
     */
    private val textureTarget: Int
    var programHandle: Int
        private set
    private val uMVPMatrixLoc: Int
    private val uTexMatrixLoc: Int
    private val aPositionLoc: Int
    private val aTextureCoordLoc: Int

    init {
        // For TEXTURE_EXT only the shader's vertex source is used.
        val fragment = if (programType == ProgramType.TEXTURE_EXT) FRAGMENT_SHADER_EXT else shader.FRAGMENT_SHADER
        textureTarget = if (programType == ProgramType.TEXTURE_EXT) {
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        } else {
            GLES20.GL_TEXTURE_2D
        }
        programHandle = GLUtil.createProgram(shader.VERTEX_SHADER, fragment)
        // A failed build throws here, so a constructed program always has a non-zero handle until
        // release().
        if (programHandle == 0) throw RuntimeException("Unable to create program $programType")
        // These names must be the ones declared in the shader sources; a missing name gives -1.
        aPositionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition")
        aTextureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord")
        uMVPMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix")
        uTexMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix")
    }

    fun release() {
        // The guard makes a second release() do nothing.
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle)
            programHandle = 0
        }
    }

    /**
     * Draws [vertexCount] vertices of a triangle strip from [vertexBuffer] textured with [textureId].
     */
    fun draw(
        mvpMatrix: FloatArray, vertexBuffer: FloatBuffer, firstVertex: Int, vertexCount: Int,
        coordsPerVertex: Int, vertexStride: Int, texMatrix: FloatArray, texBuffer: FloatBuffer,
        textureId: Int, texStride: Int
    ) {
        GLES20.glUseProgram(programHandle)
        // Unit 0 is used because the sTexture sampler uniform is never set and its default value
        // is 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(textureTarget, textureId)
        GLES20.glUniformMatrix4fv(uMVPMatrixLoc, 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(uTexMatrixLoc, 1, false, texMatrix, 0)
        GLES20.glEnableVertexAttribArray(aPositionLoc)
        // vertexStride is in bytes: for 2 floats per vertex it is 2 x 4 = 8.
        GLES20.glVertexAttribPointer(aPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer)
        GLES20.glEnableVertexAttribArray(aTextureCoordLoc)
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer)
        // With a 4-vertex strip this draws two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount)
        // Attributes, texture and program are unbound so later GL code starts from a clean state.
        GLES20.glDisableVertexAttribArray(aPositionLoc)
        GLES20.glDisableVertexAttribArray(aTextureCoordLoc)
        GLES20.glBindTexture(textureTarget, 0)
        GLES20.glUseProgram(0)
    }

    /**
     * The same as BaseShader's fragment shader, except that it samples through samplerExternalOES,
     * which needs the OES extension directive.
     */
    companion object {
        private val FRAGMENT_SHADER_EXT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """.trimIndent()
    }
}
