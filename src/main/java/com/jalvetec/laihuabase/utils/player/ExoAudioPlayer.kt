/*
 * Plays one local audio file through ExoPlayer as a clip on a timeline, where startTime and
 * endTime are timeline milliseconds and sound.playStartTime and playEndTime, in seconds, trim the
 * media. prepare builds or rebuilds the player and reads the duration once loading stops. seek
 * maps a timeline time to a media position. start and updateTime drive playback through delayed Rx
 * timers that call internalStart or pause. start, pause and release all dispose the pending timers
 * first, so a new schedule replaces the old one.
 */
package com.jalvetec.laihuabase.utils.player

import android.annotation.SuppressLint
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.isClip
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.min

class ExoAudioPlayer(private val path: String, internal val sound: Sound) : IAudioPlayer {

    /**
     * Media length in ms, read when loading stops in prepare; while it is still 0, seek falls back
     * to media position 0.
     */
    private var duration = 0
    override var startTime = 0
    override var endTime = 0

    enum class State {
        Idle, Initialized, End, Error, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted
    }

    /**
     * Only Idle, Started, Paused and End are assigned here; prepare acts only from Idle or End,
     * and pause acts only from Started.
     */
    var mState = State.Idle

    private var exoPlayer = newExoPlayer()

    private fun newExoPlayer(): SimpleExoPlayer {
        val trackSelector = DefaultTrackSelector(Utils.appContext)
        val exoPlayer = ExoPlayerFactory.newSimpleInstance(Utils.appContext, trackSelector)
        var videoRendererIndex = -1
        // The first video renderer found is disabled, so a file with a video track decodes only
        // its audio.
        for (i in 0 until exoPlayer.rendererCount) {
            if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                videoRendererIndex = i
                break
            }
        }
        if (videoRendererIndex != -1) {
            JalvetecLogger.d("deselect video track $videoRendererIndex")
            trackSelector.parameters = DefaultTrackSelector.ParametersBuilder()
                    .setRendererDisabled(videoRendererIndex, true).build()
        }
        if (sound.isLoop == true) exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        return exoPlayer
    }

    /**
     * Built once per object and reused by every player that prepare rebuilds.
     */
    private val mediaSource by lazy {
        val dataSourceFactory = DefaultDataSourceFactory(Utils.appContext, Util.getUserAgent(Utils.appContext, Utils.appContext.packageName))
        ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.fromFile(File(path)))
    }

    /**
     * The player is built with this object, not on first prepare; this sets its volume.
     */
    init {
        updateVolume()
    }

    override fun prepare(): Completable {
        // Any other state completes at once without touching the player.
        return if (mState == State.Idle || mState == State.End) {
            Completable.create { emitter ->
                if (mState == State.End) {
                    // A released player loads nothing, so a new one is built.
                    exoPlayer = newExoPlayer()
                    updateVolume()
                    mState = State.Idle
                }
                // The listener is added after prepare and completes the Completable the first time
                // loading stops.
                exoPlayer.prepare(mediaSource, true, true)
                exoPlayer.addListener(object : Player.DefaultEventListener() {
                    override fun onLoadingChanged(isLoading: Boolean) {
                        if (!isLoading) {
                            exoPlayer.removeListener(this)
                            // Non-looping sounds have endTime clamped to startTime plus the media
                            // length so pause timers never outlast the audio.
                            duration = exoPlayer.duration.toInt()
                            JalvetecLogger.d("exoAudioPlayer duration = $duration")
                            if (sound.isLoop != true)
                                endTime = min(endTime, startTime + duration)
                            emitter.onComplete()
                        }
                    }

                })
            }
        } else {
            Completable.complete()
        }
    }

    override fun seekTo(time: Int): Completable {
        return seek(time)
    }

    /**
     * Last timeline time passed to seek; start compares it with startTime and endTime to choose
     * its timers.
     */
    private var currentPosition = 0

    /**
     * Whole trim loops already played by a looping sound; updateTime raises it at each boundary,
     * and seek recomputes it unless called with isFromSelf.
     */
    private var repeatCount = 0

    /**
     * True only when the last seeked time equals endTime exactly.
     */
    fun isPlayEnd() = currentPosition == endTime

    @SuppressLint("CheckResult")
    private fun seek(time: Int, isFromSelf: Boolean = false): Completable {
        currentPosition = time
        // Before startTime the media rewinds to the trim start. Past endTime its position is left alone, but
        // currentPosition still records time.
        if (time < startTime) return internalSeek((sound.playStartTime * 1000).toInt())
        if (startTime > time || endTime < time) return Completable.complete()
        JalvetecLogger.d("exoAudioPlayer duration1 = $duration")
        if (duration > 0) {
            // Trim length in ms. With startTime 2000, playStartTime 1.0 and playEndTime 3.0,
            // preTime is 2000; a looping seek to 7000 sets repeatCount to 2 and seeks the media to
            // 1000 + 5000 % 2000 = 2000.
            val preTime = ((sound.playEndTime - sound.playStartTime) * 1000).toInt()
            if (preTime > 0) {
                if (sound.isLoop == true) {
                    if (!isFromSelf)
                        repeatCount = (time - startTime) / preTime
                    return internalSeek(((sound.playStartTime * 1000)).toInt() + (time - startTime) % preTime)
                } else {
                    repeatCount = 0
                    return internalSeek(((sound.playStartTime * 1000)).toInt() + (time - startTime) % preTime)
                }
            }
            // Without a trim range, the offset wraps by the media length: with duration 3000, an
            // offset of 7000 seeks to 1000.
            return internalSeek((time - startTime) % duration)
        }
        return internalSeek(0)
    }

    private fun internalSeek(time: Int): Completable {
        // The listener is attached before seekTo so the seek-processed callback is not missed; it
        // completes once and then removes itself.
        return Completable.create { emitter ->
            exoPlayer.addListener(object : Player.DefaultEventListener() {
                override fun onSeekProcessed() {
                    JalvetecLogger.d("seek complete current pos ${exoPlayer.currentPosition}")
                    exoPlayer.removeListener(this)
                    emitter.onComplete()
                }
            })
            exoPlayer.seekTo(time.toLong())
        }
    }

    override fun start() {
        removeAllCallbacks()
        if (currentPosition < startTime) {
            // Before the clip: with currentPosition 500, startTime 2000 and endTime 5000, playback
            // starts after 1500 ms and pauses after 4500 ms, both counted from now.
            mStartDisposable = Completable.create { it.onComplete() }
                    .delay((startTime - currentPosition).toLong(), TimeUnit.MILLISECONDS)
                    .schedule()
                    .subscribe(Action { startAction.run() }, Consumer<Throwable> { it.printStackTrace() })
            mPauseDisposable = Completable.create { it.onComplete() }
                    .delay((endTime - currentPosition).toLong(), TimeUnit.MILLISECONDS)
                    .schedule()
                    .subscribe( Action { pauseAction.run() }, Consumer<Throwable> { it.printStackTrace() })

        } else if (startTime <= currentPosition && endTime >= currentPosition) {
            if (sound.isClip()) {
                // A looping clip plays until endTime, and updateTime handles each wrap.
                if (sound.isLoop == true) {
                    internalStart()
                    mPauseDisposable = Completable.create { it.onComplete() }
                            .delay((endTime - currentPosition).toLong(), TimeUnit.MILLISECONDS)
                            .schedule()
                            .subscribe( Action {pauseAction.run()}, Consumer<Throwable> { it.printStackTrace() })
                } else {
                    // Plays only if less than one trim length has elapsed. With a trim of 1.0 to
                    // 3.0 s and 500 ms elapsed, the pause fires after 1500 ms.
                    if ((currentPosition - startTime) < (1000 * sound.playEndTime - 1000 * sound.playStartTime).toInt()) {
                        internalStart()
                        mPauseDisposable = Completable.create { it.onComplete() }
                                .delay(((1000 * sound.playEndTime - 1000 * sound.playStartTime) - (currentPosition - startTime)).toLong(), TimeUnit.MILLISECONDS)
                                .schedule()
                                .subscribe( Action {pauseAction.run()}, Consumer<Throwable> { it.printStackTrace() })
                    }
                }
            } else {
                // A non-clip sound plays straight through, and the timer held in mStartDisposable
                // pauses it at endTime.
                internalStart()
                mStartDisposable = Completable.create { it.onComplete() }
                        .delay((endTime - currentPosition).toLong(), TimeUnit.MILLISECONDS)
                        .schedule()
                        .subscribe( Action {pauseAction.run()}, Consumer<Throwable> { it.printStackTrace() })
            }
        }
    }

    private val startAction by lazy {
        Runnable {
            internalStart()
        }
    }

    private val pauseAction by lazy {
        Runnable {
            pause()
        }
    }

    /**
     * Pending delayed timers; removeAllCallbacks disposes both of them.
     */
    private var mStartDisposable: Disposable? = null
    private var mPauseDisposable: Disposable? = null

    override fun updateTime(time: Int) {
        JalvetecLogger.d("onUpdateTime $time in $startTime - $endTime")
        if (startTime <= time && endTime >= time) {
            val intervalTime = ((1000 * sound.playEndTime - 1000 * sound.playStartTime).toInt())
            if (intervalTime <= 0) return
            if (sound.isLoop == true) {
                // With intervalTime 2000 and repeatCount 0, an elapsed time of 2100 raises
                // repeatCount to 1, pauses, seeks the media to the trim start plus 100 ms, and
                // restarts; isFromSelf keeps seek from recomputing repeatCount.
                if ((time - startTime) > intervalTime * (repeatCount + 1)) {
                    repeatCount += 1
                    pause()
                    seek(time, true)
                            .subscribe {
                                start()
                            }
                }
            } else {
                // A non-looping sound stops once one trim length has played.
                if ((time - startTime) > intervalTime) {
                    pause()
                }
            }
        }
    }

    override fun pause() {
        JalvetecLogger.d("call pause")
        removeAllCallbacks()
        if (mState == State.Started) {
            exoPlayer.playWhenReady = false
            mState = State.Paused
        }
    }

    private fun removeAllCallbacks() {
        if (mPauseDisposable?.isDisposed == false) mPauseDisposable?.dispose()
        if (mStartDisposable?.isDisposed == false) mStartDisposable?.dispose()
    }

    private fun internalStart() {
        exoPlayer.playWhenReady = true
        mState = State.Started
        JalvetecLogger.d("音频播放 internalStart  - $mState - $this")
    }

    override fun release() {
        removeAllCallbacks()
        exoPlayer.release()
        // With the state at End, the next prepare builds a new ExoPlayer.
        mState = State.End
    }

    override fun updateVolume() {
        // sound.volume is a percentage, so 50 becomes 0.5.
        val volume = sound.volume * 1.0f / 100
        JalvetecLogger.d("更新音量${volume} -> ${sound.volume}")
        exoPlayer.volume = volume
    }

    /**
     * Sets the player volume without changing sound.volume, so the next updateVolume restores the
     * sound's own value.
     */
    fun setVolume(volume: Float) {
        try {
            exoPlayer.volume = volume
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
