/*
 * RxBus delivers events to the @Subscribe methods of a registered Receiver, and this test checks
 * how. send(code) and send(code, value) reach the method with that code at once. post(obj) reaches
 * the code-less MAIN method by parameter type, but only after the main looper runs. An IO method
 * runs off the test thread. After unregister, the same sends and posts change nothing.
 */
package com.jalvetec.laihuabase.rxbus2

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RxBusTest {

    /**
     * Each field records the deliveries to one method, so the test can read them right after each
     * send.
     */
    class Receiver {
        var plain = 0
        val numbers = ArrayList<Int>()
        val texts = ArrayList<String>()
        var otherCode = 0
        /**
         * Written on the IO delivery thread and read on the test thread, so it is volatile.
         */
        @Volatile var ioThread: Thread? = null
        /**
         * Lets the test block until the IO-mode delivery has happened.
         */
        val ioLatch = CountDownLatch(1)

        @Subscribe(code = 9001)
        fun onPlain() { plain++ }

        @Subscribe(code = 9002)
        fun onNumber(n: Int) { numbers.add(n) }

        @Subscribe(code = 9003)
        fun onOther() { otherCode++ }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onText(text: String) { texts.add(text) }

        @Subscribe(code = 9004, threadMode = ThreadMode.IO)
        fun onIo() {
            ioThread = Thread.currentThread()
            ioLatch.countDown()
        }
    }

    @Test
    fun deliversByCodeAndThreadModeAndStopsAfterUnregister() {
        val bus = RxBus.getDefault()
        val r = Receiver()
        bus.register(r)
        try {
            bus.send(9001)
            bus.send(9002, 42)
            assertEquals(1, r.plain)
            assertEquals(listOf(42), r.numbers)
            // Code 9003 is never sent, so its method must stay untouched: delivery picks the
            // method by code, not every method.
            assertEquals(0, r.otherCode)

            // Posted objects reach the code-less method by type, on the main thread, later.
            bus.post("hello")
            // No method takes a Long, so this post must leave texts holding only "hello".
            bus.post(7L)
            // MAIN-mode delivery is queued on the main looper, so nothing has arrived yet.
            assertEquals(emptyList<String>(), r.texts)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("hello"), r.texts)

            bus.send(9004)
            r.ioLatch.await(5, TimeUnit.SECONDS)
            assertNotEquals(Thread.currentThread(), r.ioThread)
        } finally {
            // In finally so the shared default bus drops this receiver even when an assertion
            // fails.
            bus.unregister(r)
        }

        // If the receiver were still registered, these would raise plain, add 5 to numbers and add
        // "late" to texts.
        bus.send(9001)
        bus.send(9002, 5)
        bus.post("late")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, r.plain)
        assertEquals(listOf(42), r.numbers)
        assertEquals(listOf("hello"), r.texts)
    }
}
