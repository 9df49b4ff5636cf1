package com.jalvetec.framework.utils.hardware

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Short haptic ticks, e.g. when a dragged element snaps to a guide line.
 */
class VibratorUtils(context: Context) {

    private val vibrator: Vibrator? = context.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    fun vibratorShort() = vibrate(SHORT_MS)

    fun vibrate(millis: Long) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        try {
            v.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: SecurityException) {
            // no VIBRATE permission: stay silent
        }
    }

    companion object {
        const val SHORT_MS = 30L
    }
}
