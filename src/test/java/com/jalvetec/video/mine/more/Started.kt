package com.jalvetec.video.mine.more

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The first activity started since the last look whose class is [name] (earlier ones are skipped), or null. */
fun startedActivity(name: String): Intent? {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
        val next = app.nextStartedActivity ?: return null
        if (next.component?.className == name) return next
    }
}
