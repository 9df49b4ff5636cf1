/*
 * Plays the video of a template's first sprite on a Surface with its own sound muted, while an
 * optional SoundRenderer built from the same template carries the audio. A VideoState field gates
 * every call, and each method acts only from the states it lists. Every change of state is
 * reported to the state listener. While Started, a 500 ms poll copies the player position into
 * time, the time listener and the renderer. Call setSurface before prepare, and prepare before
 * start or seek.
 */
package com.jalvetec.video.videoplayer

import android.media.MediaPlayer
import android.view.Surface

import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.SoundRenderer
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class TextureViewPlayer(val model: TemplateModel) : IVideoPlayer {

    private var surface: Surface? = null

    /**
     * Read only by prepare, so it must be set before prepare for a SoundRenderer to be created.
     */
    var mEnableSound: Boolean = false

    private var timerDisposable: Disposable? = null

    override var restartListener: (() -> Unit)? = null
    private var looper: Boolean = false

    private var mediaPlayer: MediaPlayer? = null
    private var soundRenderer: SoundRenderer? = null
    override var timeUpdate: ((time: Int) -> Unit)? = null
    override var stateChangeListener: ((state: VideoState) -> Unit)? = null

    private var state: VideoState = VideoState.Idle

    private var time: Int = 0
    override var duration: Int = 0

    /**
     * Returns the first sound whose type is video, or null when there is no renderer or no such
     * sound.
     */
    fun getVideoSound(): Sound? {
        val sounds = soundRenderer?.getSounds() ?: return null
        sounds.forEach {
            if (it.type == ValueOf.SoundType.video) {
                return it
            }
        }
        return null
    }

    override val currentTime: Int get() = time
    override val templateModel: TemplateModel get() = model

    override fun onTimeUpdate(action: (time: Int) -> Unit) {
        this.timeUpdate = action
    }

    override fun setOnStateChangeListener(stateChange: (state: VideoState) -> Unit) {
        this.stateChangeListener = stateChange
    }

    override fun setOnRestartListener(restartListener: (() -> Unit)?) {
        this.restartListener = restartListener
    }

    override fun setLooper(looper: Boolean) {
        this.looper = looper
    }

    fun setSurface(surface: Surface?) {
        this.surface = surface
    }

    override val currState: VideoState
        get() = state

    override fun prepare() {
        // Calls from any other state, or with no surface, do nothing and send no callback.
        if ((state == VideoState.Idle || state == VideoState.End) && surface != null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.let { player ->
                try {
                    if (mEnableSound) {
                        soundRenderer?.release()
                        soundRenderer = SoundRenderer(model)
                    }
                    // An empty scene or sprite list, or a sprite that is not a VideoSprite, throws
                    // here and ends in the Error state below.
                    val videoSprite = model.scenes[0].sprites[0] as VideoSprite
                    player.setDataSource(CacheMgr.getFileLocalFilePath(videoSprite.url))
                    // This fires while the state is still Idle or End, before Preparing is set.
                    stateChangeCallback()
                    player.setSurface(surface)
                    // The player stays silent, so any audio comes only from the SoundRenderer.
                    player.setVolume(0F, 0F)
                    player.setOnPreparedListener {
                        println("Subtitle setOnPreparedListener")
                        duration = it.duration
                        state = VideoState.Prepared
                        // The state is already Prepared, so this seek passes the state check and
                        // rewinds both the video and the sound to 0, and its errors are ignored.
                        seek(0).subscribe({}, {})
                        stateChangeCallback()
                    }
                    player.setOnCompletionListener {
                        println("Subtitle setOnCompletionListener")
                        state = VideoState.PlaybackCompleted
                        cancelTimer()
                        // The restart listener fires at once, but start waits for the seek and
                        // runs only if looping is still on and no other call has moved the state.
                        if (looper) {
                            seek(0).subscribe {
                                if (looper && state == VideoState.PlaybackCompleted) {
                                    start()
                                }
                            }
                            restartListener?.invoke()
                        } else {
                            // Reports the full duration as the final time, because the poll
                            // stopped before the end.
                            soundRenderer?.updateTime(player.duration)
                            timeUpdate?.invoke(player.duration)
                            stateChangeCallback()
                        }
                    }
                    player.prepareAsync()
                    state = VideoState.Preparing
                    stateChangeCallback()
                } catch (e: Exception) {
                    e.printStackTrace()
                    state = VideoState.Error
                    stateChangeCallback()
                }
            }
        }
    }

    private fun stateChangeCallback() {
        stateChangeListener?.invoke(state)
    }

    override fun start() {
        if (state == VideoState.Prepared || state == VideoState.Paused || state == VideoState.PlaybackCompleted) {
            mediaPlayer?.start()
            soundRenderer?.start()
            startTimer()
            state = VideoState.Started
            stateChangeCallback()
            (soundRenderer?.seekTo(time) ?: Completable.complete()).subscribe({
                soundRenderer?.start()
            }, {
                it.printStackTrace()
            })
        }
    }

    override fun pause() {
        if (state == VideoState.Started) {
            mediaPlayer?.pause()
            soundRenderer?.pause()
            cancelTimer()
            state = VideoState.Paused
            stateChangeCallback()
        }
    }

    override fun seek(time: Int): Completable {
        // In other states nothing moves and an already finished Completable is returned.
        return if (state == VideoState.Prepared || state == VideoState.Paused || state == VideoState.Started
                || state == VideoState.Prepared || state == VideoState.PlaybackCompleted) {
            println("Subtitle seek")
            val completable = soundRenderer?.seekTo(time) ?: Completable.complete()
            // Each subscription replaces the player's seek-complete listener, and the video seek
            // finishes before the sound seek runs.
            Completable.create {
                println("Subtitle seek create")
                mediaPlayer?.setOnSeekCompleteListener { mp ->
                    this@TextureViewPlayer.time = mp.currentPosition
                    println("Subtitle setOnSeekCompleteListener")
                    it.onComplete()
                }
                mediaPlayer?.seekTo(time)
            }.andThen(completable)
        } else {
            Completable.complete()
        }
    }

    override fun stop() {
        // Stopped is accepted, so stop can be repeated. Start and prepare reject Stopped, so reset
        // or release must come next.
        if (state == VideoState.Started
                || state == VideoState.Paused
                || state == VideoState.PlaybackCompleted
                || state == VideoState.Stopped) {
            mediaPlayer?.stop()
            cancelTimer()
            state = VideoState.Stopped
            stateChangeCallback()
        }
    }

    /**
     * Keeps the SoundRenderer, and the Idle state lets prepare run again.
     */
    override fun reset() {
        mediaPlayer?.release()
        cancelTimer()
        mediaPlayer = null
        state = VideoState.Idle
        stateChangeCallback()
    }

    override fun release() {
        mediaPlayer?.release()
        soundRenderer?.release()
        soundRenderer = null
        cancelTimer()
        mediaPlayer = null
        // End also lets prepare build a new player later.
        state = VideoState.End
        stateChangeCallback()
    }

    override fun updateVolume() {
        soundRenderer?.updateVolume()
    }

    override fun uploadSound() {
        soundRenderer?.release()
        soundRenderer = null
        // The pause takes effect only if the player is Started. The new renderer is built whether
        // or not mEnableSound is set.
        pause()
        soundRenderer = SoundRenderer(model)
    }

    private fun startTimer() {
        // The first tick comes at once, and ticks outside Started are ignored.
        timerDisposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .schedule()
                .subscribe {
                    if (state == VideoState.Started) {
                        time = mediaPlayer?.currentPosition ?: 0
                        println("Subtitle time11 = $time")
                        timeUpdate?.invoke(time)
                        soundRenderer?.updateTime(time)
                    }
                }
    }

    private fun cancelTimer() {
        timerDisposable?.dispose()
        // Clearing the reference makes repeated cancels harmless.
        timerDisposable = null
    }
}
