package com.jalvetec.egltools.gl.common

object GLConstants {
    /** Target a texture id belongs to: a plain 2D texture or an external (OES) one from a SurfaceTexture. */
    enum class TextureFormat {
        Texure2D,
        Texture_Oes
    }

    const val NO_TEXTURE = -1
    const val SIZEOF_FLOAT = 4
}
