/*
 * Turns media-button broadcasts into RxBus events. Key releases are ignored. Next, previous, play
 * and pause presses are sent as their Int keycodes on the default RxBus, and all other keys are
 * dropped.
 */
package com.jalvetec.video.illustrate.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.KeyEvent

import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.xlog.JalvetecLogger

class MediaButtonBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        JalvetecLogger.d("MediaButtonReceiver", intent?.toString())
        if (intent != null && Intent.ACTION_MEDIA_BUTTON == intent.action) {
            val event = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
            // Only non-UP events go on, so one press and release of a button yields one event
            // rather than two.
            if (event.action == KeyEvent.ACTION_UP) {
                return
            }
            // The value sent is the KeyEvent keycode itself, so subscribers match it against the
            // same KeyEvent constants.
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_NEXT -> RxBus.getDefault().send(KeyEvent.KEYCODE_MEDIA_NEXT)
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> RxBus.getDefault().send(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                KeyEvent.KEYCODE_MEDIA_PLAY -> RxBus.getDefault().send(KeyEvent.KEYCODE_MEDIA_PLAY)
                KeyEvent.KEYCODE_MEDIA_PAUSE -> RxBus.getDefault().send(KeyEvent.KEYCODE_MEDIA_PAUSE)
            }
        }
    }
}
