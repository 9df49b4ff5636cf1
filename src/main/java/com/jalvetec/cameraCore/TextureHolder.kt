package com.jalvetec.cameraCore

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20

/**
 * The external (OES) texture the camera previews into and its SurfaceTexture. Create, update and
 * destroy on the GL thread that owns the context.
 */
class TextureHolder {
    var mSurfaceTextureID = -1
        private set
    var surfaceTexture: SurfaceTexture? = null
        private set

    fun onCreate(listener: SurfaceTexture.OnFrameAvailableListener?) {
        if (surfaceTexture != null) return
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        val target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(target, 0)
        mSurfaceTextureID = ids[0]
        surfaceTexture = SurfaceTexture(mSurfaceTextureID).apply { setOnFrameAvailableListener(listener) }
    }

    fun updateTexImage() {
        try {
            surfaceTexture?.updateTexImage()
        } catch (e: IllegalStateException) {
            // released or not attached to this context: nothing to show
        }
    }

    fun onDestroy() {
        surfaceTexture?.release()
        surfaceTexture = null
        if (mSurfaceTextureID != -1) {
            GLES20.glDeleteTextures(1, intArrayOf(mSurfaceTextureID), 0)
            mSurfaceTextureID = -1
        }
    }
}
