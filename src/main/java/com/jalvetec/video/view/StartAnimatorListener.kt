/*
 * Drives a PreviewTextureView's playback state from its animator's lifecycle. On start it reports
 * state 2, marks the animator as running and begins decoding at the view's current time. On each
 * repeat in loop mode, it seeks the sound renderer back to the start, resets the time to 0 and
 * restarts decoding. Both end and cancel pause sound, clear the running and rendering flags, and
 * wake threads waiting on mRenderLock. Android calls end after cancel, and the isCancel flag set
 * by cancel stops that end from reporting state 4.
 */
package com.jalvetec.video.view

import android.animation.Animator
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.functions.Action

class StartAnimatorListener(val view: PreviewTextureView) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
        view.restartListener?.invoke()
        if (view.isLoop) {
            // Sound is only rewound when sound is enabled and a renderer exists; decoding restarts
            // either way.
            val renderer = if (view.enableSound) view.soundRenderer else null
            if (renderer != null) {
                renderer.pause()
                // Playback resumes only after the seek completes, playing the single track at
                // view.index when isSingle is set, or all tracks otherwise.
                renderer.seekTo(view.globalRenderer?.startTime ?: 0 + 0).subscribe(object : Action {
                    override fun run() {
                        if (view.isSingle) {
                            renderer.startWithIndex(view.index)
                        } else {
                            renderer.start()
                        }
                    }
                })
            }

            view.time = 0
            JalvetecLogger.i("", "======动画重复")
            view.startDecode()
        }
    }

    override fun onAnimationEnd(animation: Animator?) {
        // A cancelled run skips the finished state 4 and its listener call.
        if (!view.isCancel) {
            view.state = 4
            view.stateChangeListener?.invoke(view.state)
        }
        view.soundRenderer?.pause()
        view.mAnimatorStarted.set(false)
        view.mIsRender.set(false)
        view.isLoading = false
        // Waiters on mRenderLock must see the cleared flags, so the notify comes after they are
        // reset.
        synchronized(view.mRenderLock) {
            (view.mRenderLock as Object).notifyAll()
        }
        JalvetecLogger.i("", "======动画结束")
    }

    override fun onAnimationCancel(animation: Animator?) {
        view.isCancel = true
        view.soundRenderer?.pause()
        view.mAnimatorStarted.set(false)
        view.mIsRender.set(false)
        view.isLoading = false
        synchronized(view.mRenderLock) {
            (view.mRenderLock as Object).notifyAll()
        }
        JalvetecLogger.i("", "======动画取消")
    }

    override fun onAnimationStart(animation: Animator?) {
        view.isCancel = false
        view.state = 2
        view.stateChangeListener?.invoke(view.state)
        view.mAnimatorStarted.set(true)
        view.startDecode()
        view.decodeFrame(view.time)
        JalvetecLogger.i("", "======动画开始")
    }
}
