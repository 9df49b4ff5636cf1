package com.jalvetec.egltools.gl.common

import com.jalvetec.egltools.gl.program.Texture2dProgram
import java.nio.FloatBuffer

/** Draws textureId as a 4-vertex triangle strip with the program, the MVP matrix and an identity texture matrix. */
fun draw(
    program: Texture2dProgram,
    vertexBuffer: FloatBuffer,
    textureBuffer: FloatBuffer,
    textureId: Int,
    mvpMatrix: FloatArray,
    texMatrix: FloatArray = GLUtil.IDENTITY_MATRIX
) {
    program.draw(mvpMatrix, vertexBuffer, 0, 4, 2, 2 * GLConstants.SIZEOF_FLOAT, texMatrix, textureBuffer, textureId, 2 * GLConstants.SIZEOF_FLOAT)
}
