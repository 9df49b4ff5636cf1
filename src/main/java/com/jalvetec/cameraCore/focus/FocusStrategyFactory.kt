/*
 * Returns auto focus when the manufacturer equals Samsung or meizu, ignoring case. Every other
 * device, including one with a null manufacturer, gets macro focus.
 */
package com.jalvetec.cameraCore.focus

import android.os.Build

object FocusStrategyFactory {

    fun getFocusStrategy(): FocusStrategy {
        return if (Build.MANUFACTURER != null && (Build.MANUFACTURER.compareTo("Samsung", ignoreCase = true) == 0 || Build.MANUFACTURER.compareTo("meizu", ignoreCase = true) == 0)) {
            AutoFocusStrategy()
        } else MacroFocusStrategy()
    }
}
