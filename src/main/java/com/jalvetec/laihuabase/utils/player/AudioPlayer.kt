/*
 * Plays one sound inside a timeline window from startTime to endTime in milliseconds, mapping
 * timeline positions onto positions within the MediaPlayer clip. seekTo records the timeline
 * position, and start uses it to either play now or set a delayed start, along with a delayed
 * pause at endTime. Pending timers are held as Rx disposables and cancelled by pause, release and
 * every new start. mState tracks the player's lifecycle: prepare works only from Idle or End, and
 * End (after release) makes prepare create a new MediaPlayer.
 */
package com.jalvetec.laihuabase.utils.player

import android.media.MediaPlayer

import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class AudioPlayer(
    private val path: String,
    private val sound: Sound
) : IAudioPlayer {

    enum class State {
        Idle, Initialized, End,
        Error, Preparing, Prepared,
        Started, Paused, Stopped,
        PlaybackCompleted
    }

    /**
     * Replaced by prepare after release, because a released MediaPlayer cannot be reused.
     */
    private var mediaPlayer: MediaPlayer = MediaPlayer()
    private var duration = 0
    private var mPauseDisposable: Disposable? = null
    private var mStartDisposable: Disposable? = null
    override var startTime = 0//ms
    override var endTime = 0//ms
    private var currentPosition = 0
    var mState : State = State.Idle

    init {
        mediaPlayer.setDataSource(path)
        updateVolume()
    }

    override fun prepare(): Completable {
        return if (mState == State.Idle || mState == State.End) {
            // Nothing runs until the Completable is subscribed; it completes when the prepared
            // callback fires.
            Completable.create { emitter ->
                if (mState == State.End) {
                    mediaPlayer = MediaPlayer()
                    updateVolume()
                }
                // The listener is set before prepareAsync so the prepared callback cannot be
                // missed.
                mediaPlayer.setOnPreparedListener {
                    mState = State.Prepared
                    emitter.onComplete()
                }
                mediaPlayer.reset()
                mediaPlayer.setDataSource(path)
                mediaPlayer.prepareAsync()
                mediaPlayer.isLooping = sound.isLoop ?: false
                mState = State.Preparing
            }
        } else {
            // Any state other than Idle or End is treated as already prepared.
            Completable.complete()
        }
    }

    override fun seekTo(time: Int): Completable {
        currentPosition = time
        return if (time < startTime) {
            //如果需要跳到当前未开始的音频位置
            internalSeek(0)
        } else if (startTime > time || endTime < time) {
            //不在播放位置
            Completable.complete()
        } else {
            // Converts timeline time to clip time, e.g. startTime 2000 and time 3500 seek the clip
            // to 1500.
            internalSeek(time - startTime)
        }
    }

    private fun internalSeek(time: Int): Completable {
        return Completable.create { emitter ->
            mediaPlayer.setOnSeekCompleteListener { emitter.onComplete() }
            mediaPlayer.seekTo(time)
        }
    }

    override fun start() {
        // Cancels timers from an earlier start so only one start/pause pair is pending.
        removeAllCallbacks()

        // Example: position 1000, startTime 3000, endTime 8000 starts after 2000 ms and pauses
        // after 7000 ms.
        if (currentPosition < startTime) {
            //当前时间还未开始播放
            val startCompletable = Completable.create {
                it.onComplete()
            }.delay((startTime - currentPosition).toLong(), TimeUnit.MILLISECONDS)
            mStartDisposable = schedule(startCompletable).subscribe(Action { startAction.run() }, Consumer<Throwable> { it.printStackTrace() })

            val pauseCompletable = Completable.create {
                it.onComplete()
            }.delay((endTime - currentPosition).toLong(), TimeUnit.MILLISECONDS)
            mPauseDisposable = schedule(pauseCompletable).subscribe(Action { pauseAction.run() }, Consumer<Throwable> { it.printStackTrace() })
        } else if (startTime > currentPosition || endTime < currentPosition) {
            //不在播放位置
        } else {
            //当前时间在播放时间内, 重新开始播放
            internalStart()
            val pauseCompletable = Completable.create {
                it.onComplete()
            }.delay((endTime - currentPosition).toLong(), TimeUnit.MILLISECONDS)
            mPauseDisposable = schedule(pauseCompletable).subscribe(Action { pauseAction.run() }, Consumer<Throwable> { it.printStackTrace() })
        }
    }

    override fun pause() {
        removeAllCallbacks()
        // In other states this only cancels the timers.
        if (mState == State.Started) {
            mediaPlayer.pause()
            mState = State.Paused
        }
    }

    private fun removeAllCallbacks() {
        mStartDisposable.let {
            if (it != null && !it.isDisposed) {
                it.dispose()
            }
        }
        mPauseDisposable.let {
            if (it != null && !it.isDisposed) {
                it.dispose()
            }
        }
    }

    private fun internalStart() {
        mediaPlayer.start()
        mState = State.Started
    }

    override fun release() {
        // Timers are cancelled first so a pending action cannot touch the released player.
        removeAllCallbacks()
        mediaPlayer.release()
        mState = State.End
    }

    override fun updateTime(time: Int) {

    }

    override fun updateVolume() {
        // Maps sound.volume from 0 to 100 onto 0.0 to 1.0, e.g. 50 gives 0.5.
        val volume = sound.volume * 1f / 100f
        JalvetecLogger.d("更新音量$volume -> ${sound.volume}")
        mediaPlayer.setVolume(volume, volume)
    }

    /**
     * This level is not kept; the next updateVolume resets it from sound.volume.
     */
    fun setVolume(volume: Float) {
        mediaPlayer.setVolume(volume, volume)
    }

    /**
     * Goes through pause(), so it also cancels timers and pauses only when the player is Started.
     */
    private val pauseAction = Runnable { pause() }

    private val startAction = Runnable { internalStart() }

}
