/*
 * Flags the preview activity as recreating itself and recreates it, then posts a task to its
 * window's decor view that hides the record-setting frame.
 */
package com.jalvetec.video.illustrate

import android.view.View
import android.widget.FrameLayout
import com.jalvetec.video.R

class OnConfigurationChangedRunnable(private val activity: IllustratePreviewActivity) :
        Runnable {
    override fun run() {
        activity.mIsRecreateSelf = true
        activity.recreate()
        activity.window.decorView.post {
            activity.findViewById<FrameLayout>(R.id.flRecordSetting).visibility = View.GONE
        }
    }
}
