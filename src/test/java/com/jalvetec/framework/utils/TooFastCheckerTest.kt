package com.jalvetec.framework.utils

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TooFastCheckerTest {

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun callsWithinTheIntervalAreTooFast() {
        val checker = TooFastChecker(500L)
        assertFalse(checker.isTooFast())
        advance(100)
        assertTrue(checker.isTooFast())
        advance(399)
        assertTrue(checker.isTooFast())
        advance(1)
        // 500 ms after the accepted call: accepted again, and a new interval starts
        assertFalse(checker.isTooFast())
        advance(200)
        assertTrue(checker.isTooFast())
    }

    @Test
    fun cancelEndsTheInterval() {
        val checker = TooFastChecker()
        assertFalse(checker.isTooFast())
        assertTrue(checker.isTooFast())
        checker.cancel()
        assertFalse(checker.isTooFast())
        assertTrue(checker.isTooFast())
    }
}
