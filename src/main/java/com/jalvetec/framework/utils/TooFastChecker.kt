package com.jalvetec.framework.utils

import android.os.SystemClock

/**
 * Guards against repeated actions: isTooFast() is false for a call and then true for every
 * call within interval ms after it. cancel() ends the current interval early.
 */
class TooFastChecker @JvmOverloads constructor(private val interval: Long = DEFAULT_INTERVAL) {

    private var lastTime = NONE

    fun isTooFast(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastTime != NONE && now - lastTime in 0 until interval) {
            return true
        }
        lastTime = now
        return false
    }

    fun cancel() {
        lastTime = NONE
    }

    companion object {
        const val DEFAULT_INTERVAL = 500L
        private const val NONE = Long.MIN_VALUE
    }
}
