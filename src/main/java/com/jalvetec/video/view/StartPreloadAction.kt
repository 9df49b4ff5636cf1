/*
 * Runs when preloading completes: logs the milliseconds since t1, starts the animator, and then,
 * if sound is enabled, starts either the single track at view.index or all tracks.
 */
package com.jalvetec.video.view

import android.animation.ValueAnimator
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.functions.Action

internal class StartPreloadAction(
    private val animator: ValueAnimator,
    private val t1: Long,
    private val view: PreviewTextureView
) : Action {
    override fun run() {
        JalvetecLogger.d("preload耗时" + (System.currentTimeMillis() - t1) + "毫秒")
        animator.start()
        if (view.enableSound) {
            if (view.isSingle) {
                view.soundRenderer?.startWithIndex(view.index)
            } else {
                view.soundRenderer?.start()
            }
        }
    }
}
