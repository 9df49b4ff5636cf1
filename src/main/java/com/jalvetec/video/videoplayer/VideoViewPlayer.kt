/*
 * Plays the first sprite of the template's first scene, looked up through CacheMgr as a local
 * path, in an Android VideoView behind the IVideoPlayer interface. A private state field gates
 * every call. prepare() installs listeners and sets Preparing, and the VideoView's prepared
 * callback later moves it to Prepared. After that, start, pause, seek and stop act only from the
 * states they list. While Started, a 500 ms timer copies the playback position into time and
 * passes it to timeUpdate.
 */
package com.jalvetec.video.videoplayer

import android.net.Uri
import android.widget.VideoView

import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class VideoViewPlayer(val videoView: VideoView, val model: TemplateModel) : IVideoPlayer {
    override var duration: Int = 0
        private set
    private var looper = false
    override var timeUpdate: ((Int) -> Unit)? = null
    override var restartListener: (() -> Unit)? = null
    override var stateChangeListener: ((VideoState) -> Unit)? = null
    override val templateModel: TemplateModel
        get() = model
    override val currentTime: Int
        get() {
            return time
        }
    private var time: Int = 0
    override val currState: VideoState
        get() = state
    private var state = VideoState.Idle
    override fun onTimeUpdate(action: (Int) -> Unit) {
        this.timeUpdate = action
    }
    override fun setOnStateChangeListener(stateChange: (VideoState) -> Unit) {
        stateChangeListener = stateChange
    }

    override fun setOnRestartListener(restartListener: (() -> Unit)?) {
        this.restartListener = restartListener
    }

    override fun setLooper(looper: Boolean) {
        this.looper = looper
    }

    override fun prepare() {
        // Repeated prepare calls while Preparing or later do nothing; only Idle and End allow a
        // new setup.
        if (state != VideoState.Idle && state != VideoState.End)
            return
        try {
            // The cast assumes the first sprite is a VideoSprite; a different sprite or an empty
            // list throws and ends in the Error branch below.
            val videoUrl = model.scenes.get(0).sprites[0].let {
                val videoSprite = it as VideoSprite
                CacheMgr.getFileLocalFilePath(videoSprite.url)
            }
            val uri = Uri.parse(videoUrl)
            videoView.setVideoURI(uri)
            videoView.setOnPreparedListener {
                println("SubtitleV setOnPreparedListener")
                // MediaPlayer reports duration in milliseconds, the same unit currentPosition uses
                // for time.
                duration = it.duration
                state = VideoState.Prepared
                videoView.seekTo(0)
                it.setVolume(0F, 0F)
                stateChangeCallback()
            }
            videoView.setOnCompletionListener {
                println("SubtitleV setOnCompletionListener")
                state = VideoState.PlaybackCompleted
                cancelTimer()
                // When looping, the state stays PlaybackCompleted and no state callback fires;
                // start() accepts that state, so the restart listener can resume playback.
                if (looper) {
                    // The state is PlaybackCompleted here, so seek returns the seeking
                    // Completable, and subscribing runs seekTo(0) at once.
                    seek(0).subscribe {}
                    restartListener?.invoke()
                } else {
                    // Reports the full duration because the timer's last sample may be up to 500
                    // ms short of the end.
                    timeUpdate?.invoke(duration)
                    stateChangeCallback()
                }
            }
            state = VideoState.Preparing
            stateChangeCallback()
        } catch (e: Exception) {
            e.printStackTrace()
            state = VideoState.Error
            stateChangeCallback()
        }
    }

    private fun stateChangeCallback() {
        stateChangeListener?.invoke(state)
    }

    override fun start() {
        // Of all the control calls, none notifies stateChangeListener; only prepare, completion
        // and errors do.
        if (state == VideoState.Prepared || state == VideoState.Paused || state == VideoState.PlaybackCompleted) {
            videoView.start()
            println("SubtitleV start")
            startTimer()
            state = VideoState.Started
        }
    }

    override fun pause() {
        if (state == VideoState.Started) {
            videoView.pause()
            cancelTimer()
            state = VideoState.Paused
        }
    }

    override fun seek(time: Int): Completable {
        // In other states the returned Completable completes without seeking, so callers cannot
        // tell the seek was skipped. The seek itself runs only when the Completable is subscribed.
        if (state == VideoState.Paused || state == VideoState.Started || state == VideoState.Prepared || state == VideoState.PlaybackCompleted) {
            return Completable.create {
                videoView.seekTo(time)
                it.onComplete()
            }
        } else {
            return Completable.complete()
        }

    }

    override fun stop() {
        // Stopped is accepted so that a repeated stop still calls stopPlayback.
        if (state == VideoState.Started || state == VideoState.Paused || state == VideoState.PlaybackCompleted || state == VideoState.Stopped) {
            videoView.stopPlayback()
            cancelTimer()
            state = VideoState.Stopped
        }
    }

    override fun reset() {
        videoView.stopPlayback()
        cancelTimer()
        state = VideoState.Idle
    }

    override fun release() {
        videoView.stopPlayback()
        cancelTimer()
        state = VideoState.End
    }

    private var timerDisposable: Disposable? = null
    private fun startTimer() {
        // A zero initial delay gives a first sample at once. Ticks that arrive outside Started are
        // ignored.
        timerDisposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .schedule()
                .subscribe {
                    if (state == VideoState.Started) {
                        time = videoView.currentPosition
                        println("Subtitle time11 = $time")
                        timeUpdate?.invoke(time)
                    }
                }
    }

    private fun cancelTimer() {
        timerDisposable?.dispose()
        // Clearing the reference makes a repeated cancel harmless.
        timerDisposable = null
    }

    override fun updateVolume() {
    }

    override fun uploadSound() {

    }
}
