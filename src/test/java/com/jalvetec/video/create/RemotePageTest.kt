/*
 * Sends media-button broadcasts through the application and records, on a subscriber registered
 * with RxBus, which codes come out and in what order. press aims each intent at
 * MediaButtonBroadcastReceiver, attaches a KeyEvent and idles so MAIN-thread subscribers run
 * before the next press. The test registers Pages before any press and unregisters it in finally,
 * so a failing assertion does not leave it on the default bus.
 */
package com.jalvetec.video.create

import android.content.Intent
import android.view.KeyEvent
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.video.illustrate.bluetooth.MediaButtonBroadcastReceiver
import com.jalvetec.video.start.StartScreens.idle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Up to the page turn: a media-button broadcast reaches the manifest's MediaButtonBroadcastReceiver and
 * comes out on RxBus with the codes IllustratePreviewActivity subscribes to (87 next, 88 previous, 126 play,
 * 127 pause); key-ups are dropped. The preview itself draws through GL and can't run here.
 */
@RunWith(RobolectricTestRunner::class)
class RemotePageTest {

    /**
     * Each annotated method appends its own code, so the list keeps arrival order, and a code
     * delivered twice would appear twice.
     */
    class Pages {
        val codes = ArrayList<Int>()
        @Subscribe(code = 87, threadMode = ThreadMode.MAIN) fun next() { codes.add(87) }
        @Subscribe(code = 88, threadMode = ThreadMode.MAIN) fun previous() { codes.add(88) }
        @Subscribe(code = 126, threadMode = ThreadMode.MAIN) fun play() { codes.add(126) }
        @Subscribe(code = 127, threadMode = ThreadMode.MAIN) fun pause() { codes.add(127) }
    }

    /**
     * Defaults to a key-down. setClass makes the broadcast explicit, so only the named receiver
     * gets it. idle(100) lets the receiver and subscriber finish before the next press.
     */
    private fun press(code: Int, action: Int = KeyEvent.ACTION_DOWN) {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonBroadcastReceiver::class.java)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code)))
        idle(100)
    }

    @Test
    fun mediaKeysBecomePageEventsAndKeyUpsAreDropped() {
        val pages = Pages()
        RxBus.getDefault().register(pages)
        try {
            press(KeyEvent.KEYCODE_MEDIA_NEXT)
            press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP)
            press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            press(KeyEvent.KEYCODE_MEDIA_PLAY)
            press(KeyEvent.KEYCODE_MEDIA_PAUSE)
            press(KeyEvent.KEYCODE_VOLUME_UP)
            // Six presses give four codes: NEXT's key-up and the volume key add nothing.
            assertEquals(listOf(87, 88, 126, 127), pages.codes)
        } finally {
            RxBus.getDefault().unregister(pages)
        }
    }
}
