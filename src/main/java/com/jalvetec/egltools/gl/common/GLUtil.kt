/*
 * Shared GL helpers for the rest of the package: an error check that logs and throws, direct float
 * buffers for vertex attributes, and shader and program building that reports failure as a 0
 * handle after logging the GL info log. createProgram builds on loadShader, and every method here
 * needs a GL context current on the calling thread.
 */
package com.jalvetec.egltools.gl.common

import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object GLUtil {
    private const val TAG = "GLUtil"

    /**
     * One shared array, used for example as the default texture matrix of draw(); writing into it
     * changes that default for every caller.
     */
    @JvmField
    val IDENTITY_MATRIX: FloatArray = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /** Throws when the GL error flag is set, naming the operation that set it. */
    @JvmStatic
    fun checkGlError(op: String) {
        // glGetError returns one pending error flag and clears it, so one call reports at most one
        // error.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            val msg = op + ": glError 0x" + Integer.toHexString(error)
            Log.e(TAG, msg)
            throw RuntimeException(msg)
        }
    }

    @JvmStatic
    fun createFloatBuffer(coords: FloatArray): FloatBuffer {
        // A direct buffer in native byte order is what glVertexAttribPointer reads from; 8 floats
        // (a 4-vertex quad) take 8 x 4 = 32 bytes.
        val fb = ByteBuffer.allocateDirect(coords.size * GLConstants.SIZEOF_FLOAT)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        fb.put(coords)
        // put() leaves the position at the end, so it is rewound; GL reads from the current
        // position.
        fb.position(0)
        return fb
    }

    @JvmStatic
    fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        checkGlError("glCreateShader type=$type")
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        // A status of 0 means the compile failed; the shader is deleted so the caller only has to
        // check for 0.
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader $type: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /** Compiles and links a program; returns 0 on failure. */
    @JvmStatic
    fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        if (vertex == 0) return 0
        val fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        // The already compiled vertex shader is deleted so a failed fragment compile leaves no
        // shader behind.
        if (fragment == 0) {
            GLES20.glDeleteShader(vertex)
            return 0
        }
        var program = GLES20.glCreateProgram()
        checkGlError("glCreateProgram")
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            program = 0
        }
        // Once linked, the program keeps its compiled code, so the shader objects are deleted on
        // both the success and failure paths.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        return program
    }
}
