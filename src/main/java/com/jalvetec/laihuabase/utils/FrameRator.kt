/*
 * Keeps frame timestamps in a one-second sliding window under one lock. start clears them and
 * enables stamping, addFrameStamp appends and trims old ones, frameRate trims and counts them, and
 * stop disables stamping and clears them.
 */
package com.jalvetec.laihuabase.utils

import java.util.LinkedList

/**
 * Counts frames: addFrameStamp() per drawn frame, frameRate is the number of frames stamped in
 * the last second (0 when stopped).
 */
class FrameRator {

    private val stamps = LinkedList<Long>()

    @Volatile
    private var running = false

    val frameRate: Int
        get() = synchronized(stamps) {
            if (!running) return 0
            dropOld(System.currentTimeMillis())
            stamps.size
        }

    fun start() {
        synchronized(stamps) {
            stamps.clear()
            running = true
        }
    }

    fun addFrameStamp() {
        // Read before locking, so frames drawn while stopped take no lock.
        if (!running) return
        val now = System.currentTimeMillis()
        synchronized(stamps) {
            stamps.add(now)
            dropOld(now)
        }
    }

    fun stop() {
        synchronized(stamps) {
            running = false
            stamps.clear()
        }
    }

    private fun dropOld(now: Long) {
        // A stamp exactly WINDOW_MS old is kept: at now 1001, a stamp at 1 stays and one at 0 is
        // dropped.
        while (stamps.isNotEmpty() && now - stamps.first > WINDOW_MS) {
            stamps.removeFirst()
        }
    }

    companion object {
        private const val WINDOW_MS = 1000L
    }
}
