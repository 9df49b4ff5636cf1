package com.jalvetec.laihuabase.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs a task at a fixed rate (frames per second) on a thread of its own until stop().
 */
class RefreshTimer {

    private var task: Runnable? = null
    private var executor: ScheduledExecutorService? = null

    fun init(task: Runnable) {
        this.task = task
    }

    /** Starts (or restarts) calling the task [fps] times a second. */
    fun runWithFPS(fps: Int) {
        val runnable = task ?: return
        stop()
        val period = 1_000_000L / fps.coerceAtLeast(1)
        executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "RefreshTimer").apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({
                try {
                    runnable.run()
                } catch (e: Exception) {
                    // A failing frame must not end the timer.
                    e.printStackTrace()
                }
            }, 0, period, TimeUnit.MICROSECONDS)
        }
    }

    fun stop() {
        executor?.shutdownNow()
        executor = null
    }
}
