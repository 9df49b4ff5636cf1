package com.jalvetec.egltools.gl.common

import android.opengl.GLES11Ext
import android.opengl.GLES20

object GLConstants {
    /**
     * Target a texture id belongs to: a plain 2D texture or an external (OES) one from a SurfaceTexture;
     * value is the GL target (GL_TEXTURE_2D, GL_TEXTURE_EXTERNAL_OES).
     */
    enum class TextureFormat(val value: Int) {
        Texure2D(GLES20.GL_TEXTURE_2D),
        Texture_Oes(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
    }

    const val NO_TEXTURE = -1
    const val SIZEOF_FLOAT = 4
}
