/*
 * Sets up EGL in one call to init: the display, an RGBA8888 ES 2 config (with the recordable flag
 * for encoder surfaces), a context that may share with another, a window or pbuffer surface, and
 * then makes them current on the calling thread. The public handles let another EglHelper pass
 * eglContext as its shareContext. swapBuffers and setPresentationTime act on the surface made in
 * init, and release unbinds and destroys everything, then resets the fields.
 */
package com.jalvetec.egltools.gl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * One EGL display, context (GLES 2, optionally sharing textures with another context) and surface:
 * a window surface on the Surface given (e.g. an encoder's input surface) or a small pbuffer.
 */
class EglHelper {
    /**
     * These fields start as the EGL "no" values, so release() before init() makes no EGL calls.
     */
    var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
        private set
    var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
        private set
    var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
        private set
    private var eglConfig: EGLConfig? = null

    /**
     * recordable defaults to true exactly when a window surface is requested.
     */
    fun init(surface: Surface?, shareContext: EGLContext?, recordable: Boolean = surface != null) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay === EGL14.EGL_NO_DISPLAY) throw RuntimeException("unable to get EGL14 display")
        val version = IntArray(2)
        // EGL writes the major version into version[0] and the minor version into version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = EGL14.EGL_NO_DISPLAY
            throw RuntimeException("unable to initialize EGL14")
        }
        val attribList = mutableListOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, if (surface != null) EGL14.EGL_WINDOW_BIT else EGL14.EGL_PBUFFER_BIT
        )
        // Attributes are key/value pairs, so the recordable pair is added before the closing
        // EGL_NONE.
        if (recordable) {
            attribList.add(EGL_RECORDABLE_ANDROID)
            attribList.add(1)
        }
        attribList.add(EGL14.EGL_NONE)
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // At most one config is asked for, and configs[0] is the one used.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList.toIntArray(), 0, configs, 0, 1, numConfigs, 0)) {
            throw RuntimeException("unable to find a RGBA8888 ES2 EGLConfig")
        }
        eglConfig = configs[0]
        val contextAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        // A null shareContext becomes EGL_NO_CONTEXT, giving a context that shares no textures.
        eglContext = EGL14.eglCreateContext(
            eglDisplay, eglConfig, shareContext ?: EGL14.EGL_NO_CONTEXT, contextAttribs, 0
        )
        checkEglError("eglCreateContext")
        eglSurface = if (surface != null) {
            EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
        } else {
            // A 1 x 1 pbuffer is only there so the context can be made current without a window.
            EGL14.eglCreatePbufferSurface(
                eglDisplay, eglConfig, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0
            )
        }
        checkEglError("eglCreateSurface")
        makeCurrent()
    }

    fun makeCurrent() {
        // The same surface is used for drawing and reading, and the binding holds for the calling
        // thread.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }

    /** Sets the timestamp (ns) the next swapped frame carries to an encoder surface. */
    fun setPresentationTime(nsecs: Long) {
        // This has to be called before swapBuffers for the frame that should carry the timestamp.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs)
    }

    /**
     * Returns false on failure instead of throwing.
     */
    fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(eglDisplay, eglSurface)

    fun release() {
        if (eglDisplay !== EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before the surface and context are destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglSurface !== EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        // Resetting the fields makes a second release() a no-op on EGL.
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
        eglConfig = null
    }

    private fun checkEglError(msg: String) {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            throw RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error))
        }
    }

    companion object {
        /**
         * Attribute key of the Android EGL_RECORDABLE_ANDROID extension, added with value 1 in
         * init when recordable is true.
         */
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
