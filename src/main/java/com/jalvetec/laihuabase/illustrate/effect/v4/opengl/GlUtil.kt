package com.jalvetec.laihuabase.illustrate.effect.v4.opengl

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.jalvetec.xlog.JalvetecLogger

/** Small GL texture helpers; call them on a thread with a current GL context. */
object GlUtil {

    /** A new texture of target (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES) with linear filtering. */
    fun createTextureObject(target: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        checkGlError("createTextureObject")
        return ids[0]
    }

    /** A 2D texture holding bitmap. */
    fun createImageTexture(bitmap: Bitmap): Int {
        val id = createTextureObject(GLES20.GL_TEXTURE_2D)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        checkGlError("createImageTexture")
        return id
    }

    fun deleteTextureId(ids: IntArray) {
        GLES20.glDeleteTextures(ids.size, ids, 0)
    }

    fun checkGlError(op: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            JalvetecLogger.e("$op: glError 0x${Integer.toHexString(error)}")
        }
    }
}
