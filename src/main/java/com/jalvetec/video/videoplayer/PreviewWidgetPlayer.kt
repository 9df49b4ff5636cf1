/*
 * Adapts a PreviewTextureView to the player contract and keeps its own VideoState and last known
 * time. Each lifecycle call is forwarded to the view only when the current state allows that
 * transition. prepare() must run first: it configures the view, reads its duration and bridges the
 * view's callbacks to this player's listeners. It also schedules a preload on the render executor
 * after the next layout pass. Every accepted transition sets the state, then notifies the state
 * listener.
 */
package com.jalvetec.video.videoplayer

import android.view.ViewTreeObserver
import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.video.view.PreviewTextureView
import io.reactivex.Completable
import io.reactivex.functions.Action

class PreviewWidgetPlayer(private val enableSound: Boolean,
                          val previewLayout: PreviewTextureView,
                          val model: TemplateModel
) : IVideoPlayer {

    override val templateModel: TemplateModel
        get() = model

    /**
     * Stays 0 until prepare() reads it from the view, which happens after the model has been
     * handed over.
     */
    override var duration: Int = 0
        private set
    override fun onTimeUpdate(action: (Int) -> Unit) {
        timeUpdate = action
    }

    override fun setOnStateChangeListener(stateChange: (VideoState) -> Unit) {
        stateChangeListener = stateChange
    }

    override fun setOnRestartListener(restartListener: (() -> Unit)?) {
        this.restartListener = restartListener
    }

    override fun setLooper(looper: Boolean) {
        previewLayout.setLoop(looper)
    }

    override var restartListener: (() -> Unit)? = null
    override var stateChangeListener: ((VideoState) -> Unit)? = null
    override var timeUpdate: ((Int) -> Unit)? = null
    /**
     * Holds the last time reported by the view's time callback or passed to seek; currentTime
     * returns it.
     */
    private var time = 0
    private var state = VideoState.Idle
    override fun prepare() {
        // Runs only from Idle or End, so a second prepare() while Prepared or later does nothing
        // and registers no duplicate callbacks.
        if (state == VideoState.Idle || state == VideoState.End) {
            previewLayout.run {
                setEnableSound(enableSound)
                setTemplateModel(model)
                this@PreviewWidgetPlayer.duration = getDuration()
                setOnRestartListener { this@PreviewWidgetPlayer.restartListener?.invoke() }
                setOnStateChangeListener {
                    // 4 is the preview view's playback-completed state
                    if (it == 4) {
                        // Only code 4 changes this player's state; every other code from the view
                        // is ignored.
                        this@PreviewWidgetPlayer.state = VideoState.PlaybackCompleted
                        this@PreviewWidgetPlayer.stateChangeCallback()
                    }
                }
                onTimeUpdate {
                    this@PreviewWidgetPlayer.time = it
                    this@PreviewWidgetPlayer.timeUpdate?.invoke(it)
                }
                // The listener removes itself on the first layout pass, so the preload runs once
                // per prepare(). When internalPreLoad completes, the view is invalidated.
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        ExecutorServiceManager.newInstance().getRenderExecutor().execute(object : Runnable {
                            override fun run() {
                                internalPreLoad(1000).subscribe(object : Action {
                                    override fun run() {
                                        initiativeInvalidate()
                                    }

                                })
                            }

                        })

                    }

                })
            }
            // The state becomes Prepared at once, without waiting for the preload, so start() is
            // accepted before the preload has finished.
            state = VideoState.Prepared
            stateChangeCallback()
        }
    }

    private fun stateChangeCallback() {
        stateChangeListener?.invoke(state)
    }

    override fun start() {
        // From Stopped, start() is ignored, so playing again needs reset() and then prepare().
        if (state == VideoState.Prepared || state == VideoState.Paused || state == VideoState.PlaybackCompleted) {
            previewLayout.start()
            state = VideoState.Started
            stateChangeCallback()
        }
    }

    override fun pause() {
        if (state == VideoState.Started) {
            previewLayout.pause()
            state = VideoState.Paused
            stateChangeCallback()
        }
    }

    /**
     * In Idle, Stopped or End, the view and the stored time are left unchanged. Either way an
     * already-completed Completable is returned, without waiting for the view.
     */
    override fun seek(time: Int): Completable {
        if (state == VideoState.Paused ||
                state == VideoState.Started ||
                state == VideoState.Prepared ||
                state == VideoState.PlaybackCompleted) {
            previewLayout.seek(time)
            this.time = time
        }
        return Completable.complete()
    }

    override fun stop() {
        // Only pauses the view; Stopped differs from Paused in that start() and seek() then do
        // nothing. A repeated stop() notifies again.
        if (state == VideoState.Started ||
                state == VideoState.Paused ||
                state == VideoState.PlaybackCompleted ||
                state == VideoState.Stopped) {
            previewLayout.pause()
            state = VideoState.Stopped
            stateChangeCallback()
        }
    }

    /**
     * Has no state check, so it notifies even when already Idle; release() below behaves the same
     * way for End.
     */
    override fun reset() {
        previewLayout.reset()
        state = VideoState.Idle
        stateChangeCallback()
    }

    override fun release() {
        previewLayout.release()
        state = VideoState.End
        stateChangeCallback()
    }

    override val currentTime: Int
        get() {
            return time
        }
    override val currState: VideoState
        get() = state

    override fun updateVolume() {
        previewLayout.updateVolume()
    }

    override fun uploadSound() {
        previewLayout.updateSound()
    }
}
