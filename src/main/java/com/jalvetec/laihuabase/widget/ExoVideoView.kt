/*
 * A TextureView that owns one SimpleExoPlayer, drives playback from the player's state callbacks
 * and from the surface lifecycle, and reports events through RxJava PublishSubjects. setDataSource
 * or setDataSources prepares the player; when the player reports READY, the view records the
 * duration, moves to STATE_PREPARED and calls internalStart. Surface availability also calls
 * internalStart, which starts playback only if canStart holds, so playback begins on whichever of
 * READY and surface availability comes last. Subscriptions made through the on... methods go into
 * compositeDisposable, and release() clears them and releases the player.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.TextureView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class ExoVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr) {

    /**
     * playerState holds one of these Int values; ExoPlayer's own Player.STATE_* constants are a
     * separate set, mapped onto these in the listener.
     */
    companion object {
        val STATE_IDEL = 0
        val STATE_INITIALIZED = 1
        val STATE_PREPARED = 2
        val STATE_STARTED = 3
        val STATE_PAUSED = 4
        val STATE_ERROR = 5
        val STATE_PLAYBACKCOMPLETED = 6
    }

    private var mediaSource: MediaSource? = null
    private val compositeDisposable = CompositeDisposable()

    /**
     * Built on first access, which is init() during construction, with the application context
     * rather than the view's context.
     */
    private val exoPlayer: SimpleExoPlayer by lazy {
        ExoPlayerFactory.newSimpleInstance(
            Utils.appContext,
            DefaultTrackSelector()
        ).apply {
            videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        }
    }
    /**
     * Written by the listener callbacks, internalStart, pause, surface destruction and release;
     * canStart and canPause decide from it.
     */
    var playerState = STATE_IDEL
        private set
    /**
     * Caller-controlled flag, separate from exoPlayer.playWhenReady; while false, canStart fails,
     * so neither READY nor a new surface starts playback.
     */
    private var playWhenReady = true

    private val TAG: String = "videoView"
    /**
     * Milliseconds, copied from the player on each READY; stays 0 until the first READY.
     */
    var duration: Int = 0
        private set
    //播放速度
    private var mCurrSpeed = 1f

    init {
        init()
    }

    private fun init() {
        exoPlayer.addListener(object : Player.DefaultEventListener() {

            // Remembers the last playWhenReady seen, so a callback whose only change is play or
            // pause is consumed here and the playbackState branch is skipped. For example, pause()
            // sends false with READY: playReady flips, so readyPublisher does not fire and
            // internalStart is not re-entered.
            private var playReady = false
            // Starts as an empty string, which never equals a real id or "unknow", so the first
            // discontinuity always publishes.
            private var mLastMediaId : String? = ""

            override fun onPositionDiscontinuity(reason: Int) {
                super.onPositionDiscontinuity(reason)
                // Null or blank ids become "unknow", so consecutive items without ids count as the
                // same media and publish only once.
                var currMediaId = getCurrMediaId().takeIf {
                    !it.isNullOrBlank()
                } ?: "unknow"
                // A seek inside the same item also reports a discontinuity, but the id is
                // unchanged, so nothing is emitted.
                if (mLastMediaId != currMediaId) {
                    JalvetecLogger.d("onPositionDiscontinuity : $currMediaId reason $reason")
                    mediaChangePublisher.onNext(currMediaId)
                }
                mLastMediaId = currMediaId
            }

            override fun onLoadingChanged(isLoading: Boolean) {
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                JalvetecLogger.d(
                    "playWhenReady $playWhenReady " + "playbackState $playbackState " +
                            "duration ${exoPlayer.duration}"
                )
                if (playReady != playWhenReady) {
                    playReady = playWhenReady
                    JalvetecLogger.d("playReady change $playWhenReady")
                } else {
                    JalvetecLogger.d("playbackState change $playbackState")
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            JalvetecLogger.d("player idle")
                        }
                        Player.STATE_BUFFERING -> {
                            JalvetecLogger.d("player buffering")
                            loadingPublisher.onNext(true)
                        }
                        // READY can arrive again after buffering or a seek; each time, the state
                        // is reset to STATE_PREPARED, a ready event is emitted, and a start is
                        // attempted.
                        Player.STATE_READY -> {
                            loadingPublisher.onNext(false)
                            JalvetecLogger.d("player ready")
                            duration = exoPlayer.duration.toInt()
                            playerState = STATE_PREPARED
                            readyPublisher.onNext(true)
                            internalStart()
                        }
                        Player.STATE_ENDED -> {
                            playerState = STATE_PLAYBACKCOMPLETED
                            completePublisher.onNext(true)
                        }
                    }
                }
            }

            // STATE_ERROR is not accepted by canStart; a later READY, for example after reTry,
            // moves the view back to STATE_PREPARED.
            override fun onPlayerError(error: ExoPlaybackException) {
                JalvetecLogger.e("player error :" + error.localizedMessage)
                playerState = STATE_ERROR
                errorPublisher.onNext(error)
            }
        })
        surfaceTextureListener = object : SurfaceTextureListener {

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Binds the player's video output to this view each time a surface becomes
                // available.
                exoPlayer.setVideoTextureView(this@ExoVideoView)
                // The timer's disposable is added to compositeDisposable, so release() cancels a
                // seek that is still pending.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    //Android 5.1及以下，延迟100ms后回到起始位置
                    compositeDisposable += Observable.timer(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { exoPlayer.seekTo(0) }
                }
                internalStart()
            }

            // Only a started player is paused here, and unlike pause() no status event is emitted.
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                JalvetecLogger.t(this.javaClass.name).d("onSurfaceTextureDestroyed")
                if (playerState == STATE_STARTED) {
                    exoPlayer.playWhenReady = false
                    playerState = STATE_PAUSED
                }
                return false
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                JalvetecLogger.t(this.javaClass.name)
                    .d("onSurfaceTextureSizeChanged $width : $height: ")
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }
    }

    /**
     * Width and height are swapped for 90 or 270 degree rotation, so they describe the shown
     * frame: a 1920x1080 stream rotated 90 gives 1080 here and 1920 for videoHeight. Both are 0
     * before a video format is known.
     */
    val videoWidth: Int
        get() {
            return if (exoPlayer.videoFormat?.rotationDegrees == 90 || exoPlayer.videoFormat?.rotationDegrees == 270) {
                exoPlayer.videoFormat?.height ?: 0
            } else {
                exoPlayer.videoFormat?.width ?: 0
            }
        }

    val videoHeight: Int
        get() {
            return if (exoPlayer.videoFormat?.rotationDegrees == 90 || exoPlayer.videoFormat?.rotationDegrees == 270) {
                exoPlayer.videoFormat?.width ?: 0
            } else {
                exoPlayer.videoFormat?.height ?: 0
            }
        }

    /**
     * Buffering counts as not playing, even when the player wants to play.
     */
    val isPlaying: Boolean
        get() = exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_READY

    /**
     * Requires both the player's flag to be off and this view's state to be paused.
     */
    val isPaused: Boolean
        get() = !exoPlayer.getPlayWhenReady() && playerState == STATE_PAUSED

    private val loadingPublisher: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * Each on... method returns a shared hot subject, so events sent before subscribing are lost.
     * doOnSubscribe adds each subscription to compositeDisposable so that release() disposes it.
     */
    fun onLoadingChange(): Observable<Boolean> {
        return loadingPublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    private val completePublisher: PublishSubject<Boolean> = PublishSubject.create()

    fun onComplete(): Observable<Boolean> {
        return completePublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    private val statusChangePublisher: PublishSubject<Boolean> = PublishSubject.create()

    fun onStatusChange(): Observable<Boolean> {
        return statusChangePublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    private val errorPublisher: PublishSubject<ExoPlaybackException> = PublishSubject.create()

    fun onError(): Observable<ExoPlaybackException> {
        return errorPublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    private val readyPublisher: PublishSubject<Boolean> = PublishSubject.create()

    fun onReady(): Observable<Boolean> {
        return readyPublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    private val startedPublisher: PublishSubject<Boolean> = PublishSubject.create()

    fun onStarted(): Observable<Boolean> {
        return startedPublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    private val mediaChangePublisher: PublishSubject<String> = PublishSubject.create()

    fun onMediaChange(): Observable<String> {
        return mediaChangePublisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    /**
     * If playback has ended within 100 ms of the end, it rewinds first: with a duration of 10000
     * and a position of 9950, it seeks to 0 and then switches later seeks to CLOSEST_SYNC.
     */
    private fun internalStart() {
        if (canStart()) {
            if (exoPlayer.playbackState == Player.STATE_ENDED) {
                if (exoPlayer.currentPosition >= exoPlayer.duration - 100) {
                    exoPlayer.seekTo(0)
                    exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC)
                }
            }
            exoPlayer.playWhenReady = true
            this.playerState = STATE_STARTED
            startedPublisher.onNext(true)
            statusChangePublisher.onNext(true)
        }
    }

    fun needPauseWhenStart() = playWhenReady && playerState == STATE_STARTED

    /**
     * Needs the caller's flag, an available surface, and a state from which playing makes sense;
     * STARTED, ERROR and IDEL are refused.
     */
    fun canStart(): Boolean {
        return playWhenReady &&
                isAvailable &&
                (playerState == STATE_PREPARED || playerState == STATE_PAUSED || playerState == STATE_PLAYBACKCOMPLETED)
    }

    fun seekTo(msec: Long) {
        exoPlayer.seekTo(msec)
    }

    /**
     * The parameters are in the reverse order of ExoPlayer's seekTo(windowIndex, positionMs).
     */
    fun seekTo(timeMs: Long, index: Int) {
        exoPlayer.seekTo(index, timeMs)
    }

    fun start() {
        internalStart()
    }

    fun setPlayWhenReady(playReady: Boolean) {
        playWhenReady = playReady
    }

    /**
     * Sets STATE_PAUSED even if playback never started, which makes canStart accept a later
     * start().
     */
    fun pause() {
        exoPlayer.playWhenReady = false
        playerState = STATE_PAUSED
        statusChangePublisher.onNext(true)
    }

    /**
     * The position is divided by the current speed: 10000 ms at speed 2 gives 5000.
     */
    fun getCurrentTime() = (exoPlayer.currentPosition / mCurrSpeed).toInt()

    /** Forms other callers use for the members above. */
    val currentTime: Int
        @JvmName("currentTimeOf") get() = getCurrentTime()

    @JvmName("videoWidthOf")
    fun getVideoWidth() = videoWidth

    @JvmName("videoHeightOf")
    fun getVideoHeight() = videoHeight

    @JvmName("durationOf")
    fun getDuration() = duration

    @JvmName("isPlayingOf")
    fun isPlaying() = isPlaying

    @JvmName("isPausedOf")
    fun isPaused() = isPaused

    /**
     * Widens to Long and uses the single-item seek.
     */
    fun seekTo(msec: Int) = seekTo(msec.toLong())

    fun getCurrPlayIndex() : Int = exoPlayer.currentWindowIndex

    /**
     * 单个音视频
     */
    fun setDataSource(uri: Uri) {
        // Builds an HTTP-capable data source whose user agent comes from the package name, wraps
        // the uri in an ExtractorMediaSource, and keeps it for reTry. playerState is not changed
        // here; the READY callback moves it to STATE_PREPARED.
        JalvetecLogger.t(this.javaClass.name).d(" uri is $uri: ")
        val dataSourceFactory = DefaultDataSourceFactory(
            Utils.appContext,
            Util.getUserAgent(Utils.appContext, Utils.appContext.packageName)
        )
        mediaSource = ExtractorMediaSource.Factory(dataSourceFactory)
            .createMediaSource(uri)
        exoPlayer.prepare(mediaSource!!)
    }

    /**
     * 列表视频
     */
    fun setDataSources(list: ArrayList<MediaItem>) {
        // Replaces the whole playlist in order. mediaSource is left as it was, so reTry only
        // re-prepares a source set by setDataSource.
        exoPlayer.clearMediaItems()
        for (item in list) {
            exoPlayer.addMediaItem(item)
        }
        exoPlayer.prepare()
    }

    fun getCurrMediaId(): String? = getMediaId(getCurrPlayIndex())

    fun getMediaId(index: Int) : String? {
        val media  = getMedia(index)
        return media?.mediaId
    }

    fun getMedia(index: Int) : MediaItem? {
        // An index at or beyond the item count gives null instead of calling the player.
        if (exoPlayer.mediaItemCount <= index) {
            return null
        }
        return exoPlayer.getMediaItemAt(index)
    }

    fun getTotalMediaCount() : Int {
        return exoPlayer.mediaItemCount
    }

    fun reTry() {
        mediaSource?.let {
            exoPlayer.prepare(it)
        }
    }

    /**
     * The state is reset and all subscriptions and pending timers are disposed before the player
     * itself is released.
     */
    fun release() {
        playerState = STATE_IDEL
        compositeDisposable.clear()
        exoPlayer.release()
    }

    fun canPause(): Boolean {
        return playerState == STATE_STARTED
    }

    /**
     * The speed is stored so that getCurrentTime and getSpeed report the value given to the
     * player.
     */
    fun changeSpeed(speed: Float) {
        mCurrSpeed = speed
        val playbackParameters = PlaybackParameters(speed)
        exoPlayer.setPlaybackParameters(playbackParameters)
    }

    fun setVolume(volume: Float) {
        exoPlayer.setVolume(volume)
    }

    fun getSpeed(): Float {
        return mCurrSpeed
    }
}
