package com.jalvetec.egltools.gl.egl

import android.opengl.EGLContext
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.util.concurrent.CountDownLatch

/**
 * A thread that owns one EGL context and runs GL tasks in order. [init] creates the context (on a
 * window surface or a pbuffer) and waits for it; tasks posted with render = true swap the buffers
 * after they run.
 */
class GLThread(name: String = "GLThread") {

    val egl = EglHelper()

    private val thread = HandlerThread(name).apply { start() }
    private var handler: Handler? = Handler(thread.looper)
    @Volatile
    private var released = false

    /** Context on a pbuffer, sharing nothing. */
    fun init() = init(null, null)

    /** Context drawing into [surface], sharing textures with [shareContext]. */
    fun init(surface: Surface?, shareContext: EGLContext?) {
        execute({
            try {
                egl.init(surface, shareContext)
            } catch (e: RuntimeException) {
                Log.e(TAG, "EGL init failed: ${e.message}")
                egl.release()
                throw e
            }
        }, false)
    }

    fun getEGLContext(): EGLContext? = egl.eglContext

    fun post(task: () -> Unit) = post(task, false)

    fun post(task: () -> Unit, render: Boolean) {
        handler?.post { run(task, render) }
    }

    /** Puts the task in front of those already queued. */
    fun postFirst(task: () -> Unit, render: Boolean) {
        handler?.postAtFrontOfQueue { run(task, render) }
    }

    /** Runs the task on the GL thread and waits for it to finish. */
    fun execute(task: () -> Unit) = execute(task, false)

    fun execute(task: () -> Unit, render: Boolean) {
        val h = handler ?: return
        if (Looper.myLooper() == thread.looper) {
            run(task, render)
            return
        }
        val latch = CountDownLatch(1)
        var error: Throwable? = null
        val posted = h.post {
            try {
                run(task, render)
            } catch (t: Throwable) {
                error = t
            } finally {
                latch.countDown()
            }
        }
        if (!posted) return
        latch.await()
        error?.let { throw it }
    }

    fun removeAllCallback() {
        handler?.removeCallbacksAndMessages(null)
    }

    /** Drops queued tasks, frees the EGL objects on the thread and ends the thread. */
    fun release() {
        if (released) return
        released = true
        val h = handler ?: return
        h.removeCallbacksAndMessages(null)
        h.post {
            egl.release()
            thread.quitSafely()
        }
        handler = null
    }

    private fun run(task: () -> Unit, render: Boolean) {
        task()
        if (render) egl.swapBuffers()
    }

    companion object {
        private const val TAG = "GLThread"
    }
}
