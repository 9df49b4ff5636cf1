package com.jalvetec.laihuabase.creative.filter

import android.opengl.GLES20
import com.jalvetec.xlog.JalvetecLogger

/** Logs the pending GL error of op, if any. */
fun checkGlError(op: String) {
    val error = GLES20.glGetError()
    if (error != GLES20.GL_NO_ERROR) {
        JalvetecLogger.e("$op: glError 0x${Integer.toHexString(error)}")
    }
}
