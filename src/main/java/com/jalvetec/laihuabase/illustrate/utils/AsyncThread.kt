package com.jalvetec.laihuabase.illustrate.utils

import android.os.Handler
import android.os.HandlerThread

/** One background thread running posted work in order; init before posting, release when done. */
class AsyncThread(private val name: String = "AsyncThread") {

    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    fun init() {
        if (thread != null) return
        thread = HandlerThread(name).also {
            it.start()
            handler = Handler(it.looper)
        }
    }

    /** Runs block on the thread; false when the thread isn't running. */
    fun post(block: () -> Unit): Boolean = handler?.post(block) ?: false

    fun postDelayed(delayMillis: Long, block: () -> Unit): Boolean = handler?.postDelayed(block, delayMillis) ?: false

    fun release() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        thread?.quitSafely()
        thread = null
    }
}
