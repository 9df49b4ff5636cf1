/*
 * A video player control view: it inflates a controller layout around an ExoVideoView and ties its
 * play and pause buttons, seek bar, time labels, loading spinner, cover image and full-screen
 * button to the player. Player events (error, completion, loading change, ready) arrive as Rx
 * streams held in compositeDisposable. They update the shared `state` field and start or cancel a
 * ValueAnimator that repeatedly calls updateTime. A second Rx timer hides the bottom controls
 * three seconds after the last interaction. A caller passes a URI to setVideoURI; on ready the
 * view sizes itself to the video and starts playback. onDestroy cancels both timers, drops the
 * subscriptions and releases the player.
 */
package com.jalvetec.laihuabase.widget

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.laihuabase.R
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.video_controller_layout.view.*

import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

/**
 * The class is its own click and seek-bar listener. The init block runs initView after whichever
 * super constructor is used, so every lateinit view is assigned before any public method can be
 * called.
 */
class JalveTecMediaController : ConstraintLayout, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    val TAG: String = "JalveTecMediaController"

    interface OnFullScreenChangeListener {
        fun onFullScreenChange(isFullScreen: Boolean)
    }

    /**
     * Milliseconds the bottom controls stay visible; timerController compares the time elapsed
     * since lastTime against it.
     */
    private val CONTROLLER_SHOW_DURATION = 3000L

    private lateinit var videoLayout: ConstraintLayout

    private lateinit var videoView: ExoVideoView

    private lateinit var btnPlay: ImageView

    private lateinit var btnPause: ImageView

    private lateinit var loadView: ProgressBar

    private lateinit var btnFullScreen: ImageView

    private lateinit var currentTime: TextView

    private lateinit var totalTime: TextView

    private lateinit var seekBar: SeekBar

    private lateinit var bottomController: ViewGroup

    /**
     * start() reloads through setVideoURI when this is non-null, and setVideoURI resets it to
     * null, so a stored URI causes at most one reload.
     */
    var uri: Uri? = null

    /**
     * Duration in milliseconds, read in onReady; it is the seek bar maximum and both the range and
     * the length of the progress animator.
     */
    var mDuration = 0

    /**
     * Time of the last controller interaction, set by timerController; an earlier hide timer only
     * hides the controls if a full CONTROLLER_SHOW_DURATION has passed since this value.
     */
    var lastTime = 0L

    /**
     * Written by the player event handlers and by start and onPause; showController and
     * onStopTrackingTouch act only in PLAYING, PAUSE or END.
     */
    var state = State.INIT

    private var videoWidth = 0
    private var videoHeight = 0

    var isFullScreen = false
        set(value) {
            field = value
        }

    //控制全屏按钮是否显示
    var enableFullScreen = true
        set(value) {
            // The view is touched only when the value changes; btnFullScreen is always assigned by
            // then because initView runs in the init block.
            if (field != value) {
                btnFullScreen.visibility = if (value) View.VISIBLE else View.GONE
                field = value
            }
        }

    private var fullScreenFunction: OnFullScreenChangeListener? = null

    /**
     * Handle to the pending auto-hide timer, kept so that a newer interaction can dispose of the
     * older timer.
     */
    private var controllerDisposable: Disposable? = null

    /**
     * Used only as a frame clock: each tick calls updateTime, which reads the player's real
     * position rather than the animated value.
     */
    var mValueAnimator: ValueAnimator? = null
    /**
     * Receives the position and the duration, both in milliseconds, on every updateTime call.
     */
    private var progressUpdateCallback: ((Long, Long) -> Unit)? = null

    enum class State {
        INIT,       //初始化
        LOADING,    //加载中
        BUFFERING,
        PLAYING,    //播放中
        PAUSE,      //暂停中（未播放）
        END,        //播放结束
        ERROR
    }

    /**
     * Holds the four player subscriptions from initView; onDestroy clears them.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Shows or hides both time labels and the `line` separator together; entering full screen
     * forces them visible whatever this is set to.
     */
    var isNeedShowTime = true
        set(needShowTime) {
            if (needShowTime) {
                currentTime.visibility = View.VISIBLE
                line.visibility = View.VISIBLE
                totalTime.visibility = View.VISIBLE
            } else {
                currentTime.visibility = View.GONE
                line.visibility = View.GONE
                totalTime.visibility = View.GONE
            }
            field = needShowTime
        }


    private fun initView() {
        // Inflated without attaching, so the subscriptions are wired before addView puts the
        // layout into this view.
        val view = LayoutInflater.from(context).inflate(R.layout.video_controller_layout, this, false)
        videoLayout = view.findViewById(R.id.videoLayout)
        videoView = view.findViewById(R.id.video_view)
        btnPlay = view.findViewById(R.id.btnPlay)
        btnPause = view.findViewById(R.id.btnPause)
        loadView = view.findViewById(R.id.loadview)
        btnFullScreen = view.findViewById(R.id.btnFullScreen)
        currentTime = view.findViewById(R.id.currentTimeTv)
        totalTime = view.findViewById(R.id.totalTimeTv)
        seekBar = view.findViewById(R.id.seekBar)
        bottomController = view.findViewById(R.id.bottomController)

        // On error both timers stop, so progress updates and the auto-hide timer end while the
        // state stays ERROR.
        compositeDisposable += videoView.onError().subscribe {
            ToastUtils.show("播放失败")
            state = State.ERROR
            cancelControllerTimer()
            cancelTimer()
        }
        // On completion the progress animator stops, then one last updateTime leaves the labels
        // and seek bar at the final position, and the cover image is shown again.
        compositeDisposable += videoView.onComplete().subscribe {
            JalvetecLogger.d("setOnCompletionListener")
            setPlayWhenReady(true)
            showPlayButton()
            state = State.END
            cancelTimer()
            updateTime()
            loadView.visibility = View.GONE
            iv_cover.visibility = View.VISIBLE
        }

        // true means loading started: the state becomes BUFFERING, progress stops and the spinner
        // shows. false means loading ended: the state becomes PLAYING and the cover is hidden.
        compositeDisposable += videoView.onLoadingChange().subscribe {
            if (it) {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("MEDIA_INFO_BUFFERING_START")
                state = State.BUFFERING
                hidePlayController()
                cancelTimer()
                loadView.visibility = View.VISIBLE
            } else {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("MEDIA_INFO_BUFFERING_END")
                state = State.PLAYING
                iv_cover.visibility = View.GONE
                // When needPauseWhenStart() returns true the progress animator restarts; otherwise
                // playback is paused.
                if (videoView.needPauseWhenStart()) {
                    startTimer()
                } else {
                    onPause()
                }
                loadView.visibility = View.GONE
            }
        }

        // Records the video size and duration, then refreshVideoSize lays out the view and
        // schedules start().
        compositeDisposable += videoView.onReady().subscribe {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("视频宽高 w = ${videoView.getVideoWidth()},h = ${videoView.getVideoHeight()}")
            loadView.clearAnimation()
            loadView.visibility = View.INVISIBLE
            videoWidth = videoView.getVideoWidth()
            videoHeight = videoView.getVideoHeight()
            mDuration = videoView.getDuration()
            seekBar.max = mDuration //设置进度条的最大值
            refreshVideoSize()
        }

        addView(view)

        btnPlay.setOnClickListener(this)
        btnPause.setOnClickListener(this)
        btnFullScreen.setOnClickListener(this)
        setOnClickListener(this)
        seekBar.setOnSeekBarChangeListener(this)

        btnPlay.visibility = View.VISIBLE
        loadView.visibility = View.GONE
    }

    fun setCoverUrl(coverUrl: String) {
        iv_cover.visibility = View.VISIBLE
        loadImage(context, coverUrl, iv_cover)
    }

    fun setLayoutBackground(background: Drawable) {
        videoLayout.background = background
    }

    fun onDestroy() {
        // 结束播放
        cancelTimer()
        cancelControllerTimer()
        compositeDisposable.clear()
        videoView.release()
    }

    /**
     * Defaults to portrait. Landscape fills the parent's height and lets width follow the ratio;
     * portrait fills the width and lets height follow it. For a 1920×1080 video, portrait sets the
     * ratio string "W,1080:1920".
     */
    fun refreshVideoSize(orientation: Int = Configuration.ORIENTATION_PORTRAIT) {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("refreshVideoSize")
        // Nothing is laid out or started until onReady has recorded a non-zero width and height.
        if (videoWidth == 0 || videoHeight == 0) {
            return
        }
        var lp = videoView.layoutParams as ConstraintLayout.LayoutParams
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                JalvetecLogger.d("ORIENTATION_LANDSCAPE")
                videoView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                videoView.layoutParams.width = 0
                lp.dimensionRatio = "H,$videoHeight:$videoWidth"
                lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                JalvetecLogger.d("ORIENTATION_PORTRAIT")
                videoView.layoutParams.height = 0
                videoView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.dimensionRatio = "W,$videoHeight:$videoWidth"
                lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        // Reassigning the params requests a new layout. After a short Rx timer, start() runs on
        // the main thread, so every successful call here also starts playback.
        videoView.layoutParams = lp
        Observable.timer(150, TimeUnit.MICROSECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    start()
                }
    }

    /**
     * Formats both times as zero-padded minutes and seconds; minutes are not wrapped into hours.
     * For example, 125000 ms gives "02:05" and 3725000 ms gives "62:05".
     */
    private fun updateTime() {
        var curPosition = videoView.getCurrentTime();
        var duration = mDuration.toLong()
        var min = duration / 1000 / 60
        var sec = duration / 1000 % 60

        var df = DecimalFormat("00");
        var totalTimeStr = "${df.format(min)}:${df.format(sec)}"
        this.totalTime.text = totalTimeStr

        df = DecimalFormat("00")
        min = curPosition.toLong() / 1000 / 60
        sec = curPosition.toLong() / 1000 % 60
        val currentTimeStr = "${df.format(min)}:${df.format(sec)}"
        currentTime.text = currentTimeStr

        seekBar.progress = curPosition
        progressUpdateCallback?.invoke(curPosition.toLong(), mDuration.toLong())
    }

    /**
     * Clears the stored uri first, so a later start() resumes instead of reloading. A null
     * argument changes nothing else; a non-null one enters LOADING, and onReady follows once the
     * player is prepared.
     */
    fun setVideoURI(uri: Uri?) {
        this.uri = null
        uri?.let {
            state = State.LOADING
            btnPlay.visibility = View.GONE
            loadView.visibility = View.VISIBLE
            videoView.setDataSource(it)
        }
    }

    fun onPause() {
        // Nothing changes, state included, when the player reports that it cannot pause.
        if (this::videoView.isInitialized && videoView.canPause()) {
            videoView.pause()
            state = State.PAUSE
            cancelTimer()
        }
    }

    fun setPlayWhenReady(playReady: Boolean) {
        videoView.setPlayWhenReady(playReady)
    }

    /**
     * startTimer runs while state still holds its previous value, so if that value was BUFFERING
     * no progress animator starts here.
     */
    fun start() {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("start")
        if (uri == null) {
            setPlayWhenReady(true)
            videoView.start()
            updateTime()
            startTimer()
            state = State.PLAYING
        } else {
            setVideoURI(uri)
        }
    }

    /**
     * Dispatches on view identity. A full-screen click only flips the flag, pauses, adjusts the
     * time labels and notifies the listener; the host is left to resize or rotate.
     */
    override fun onClick(v: View) {
        when (v) {
            btnPlay -> {
                togglePlayStateUi()
            }
            btnPause -> {
                togglePlayStateUi()
            }
            btnFullScreen -> {
                isFullScreen = !isFullScreen
                if (videoView.canPause()) {
                    videoView.pause()
                }
                if (isFullScreen) {
                    currentTime.visibility = View.VISIBLE
                    line.visibility = View.VISIBLE
                    totalTime.visibility = View.VISIBLE
                } else if (!isNeedShowTime) {
                    currentTime.visibility = View.GONE
                    line.visibility = View.GONE
                    totalTime.visibility = View.GONE
                }
                JalvetecLogger.d("fullScreen is ${if (fullScreenFunction == null) "NULL" else "NOT NULL"}")
                fullScreenFunction?.onFullScreenChange(isFullScreen)
            }
            // A tap on the controller background toggles the bottom bar; hiding it also cancels
            // the pending auto-hide timer.
            this -> {//控制bottomController的显示与隐藏
                if (bottomController.visibility == View.VISIBLE) {
                    cancelControllerTimer()
                    hideController()
                } else {
                    showController()
                }
            }
        }
        // Every click, including a simulated one, is reported to the analytics helper.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    fun toggleFullScreen() {
        // Goes through performClick, so it follows the same onClick path as a real tap, analytics
        // included.
        btnFullScreen.performClick()
    }

    /**
     * Resets the auto-hide timer first. The branch uses the player's own isPlaying, not the state
     * field.
     */
    private fun togglePlayStateUi() {
        timerController()
        // 播放状态下执行暂停操作
        if (videoView.isPlaying()) {
            btnPlay.visibility = View.VISIBLE
            btnPause.visibility = View.GONE
            onPause()
        } else {    //非播放状态下执行开始操作
            // When the player cannot start, playback is reloaded from the stored uri if one is
            // set; otherwise the tap does nothing.
            if (videoView.canStart()) {
                btnPlay.visibility = View.GONE
                btnPause.visibility = View.VISIBLE

                start()
            } else {
                uri?.let {
                    // 重新设置uri并开始播放
                    setVideoURI(uri)
                }

            }
        }
    }

    fun clickFullScreenBtn() {
        btnFullScreen.performClick()
    }


    fun setOnFullScreenChangeSize(changeSize: OnFullScreenChangeListener) {
        fullScreenFunction = changeSize
    }

    constructor(ctx: Context) : super(ctx) {
    }

    constructor(ctx: Context, attr: AttributeSet) : super(ctx, attr) {
    }

    constructor(ctx: Context, attr: AttributeSet, defStyleAttr: Int) : super(ctx, attr, defStyleAttr) {
    }

    init {
        initView()
    }

    private fun showController() {
        // The controls stay hidden until the player reports a positive duration, that is, until
        // media is ready.
        if (videoView.getDuration() > 0) {
            bottomController.visibility = View.VISIBLE
            if (state == State.PLAYING || state == State.PAUSE || state == State.END) {
                if (videoView.isPlaying()) {
                    showPauseButton()
                } else {
                    showPlayButton()
                }
            }
            timerController()
        }
    }

    /**
     * Disposes of the pending auto-hide timer; the reference is cleared only when the timer was
     * still active.
     */
    private fun disController() {
        controllerDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                controllerDisposable = null
            }
        }
    }

    /**
     * Example: taps at 0 ms and at 1000 ms. The second tap disposes of the first timer, and the
     * new timer fires near 4000 ms with 3000 ms elapsed, so the controls hide.
     */
    private fun timerController() {
        lastTime = System.currentTimeMillis()
        disController()
        Observable.timer(CONTROLLER_SHOW_DURATION, TimeUnit.MILLISECONDS)
                .doOnSubscribe {
                    // Stores the handle as soon as the timer is subscribed, so a later call can
                    // dispose of it before it fires.
                    controllerDisposable = it
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    JalvetecLogger.t(TAG)
                    JalvetecLogger.d("time = ${System.currentTimeMillis() - lastTime}")
                    if (System.currentTimeMillis() - lastTime >= CONTROLLER_SHOW_DURATION) {
                        hideController()
                    }
                })
    }

    /**
     * Hides the bottom bar; hidePlayController has an empty body.
     */
    private fun hideController() {
        bottomController.visibility = View.GONE
        hidePlayController()
    }

    private fun hidePlayController() {
    }

    private fun showPlayButton() {
        btnPlay.visibility = View.VISIBLE
        btnPause.visibility = View.GONE
    }

    private fun showPauseButton() {
        btnPlay.visibility = View.GONE
        btnPause.visibility = View.VISIBLE
    }

    /**
     * Reports the controller's state field, which can differ from videoView.isPlaying() while
     * events are still pending.
     */
    fun isPlaying(): Boolean {
        return state == State.PLAYING
    }

    /**
     * Any running animator is cancelled first, so at most one runs. None starts while buffering;
     * the loading-end event restarts it.
     */
    private fun startTimer() {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("startTimer")
        cancelTimer()
        if (state == State.BUFFERING) {
            return
        }
        // A linear run from 0 to mDuration over mDuration milliseconds, with each frame refreshing
        // the labels from the player.
        mValueAnimator = ValueAnimator.ofInt(0, mDuration)
        mValueAnimator?.let {
            it.duration = mDuration.toLong()
            it.interpolator = LinearInterpolator()
            it.addUpdateListener { updateTime() }
            it.start()
        }
    }

    /**
     * Left empty, so dragging does not seek; the seek happens on release.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    /**
     * Pausing during the drag stops the progress animator, so updateTime does not move the thumb
     * under the user's finger.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        timerController()
        onPause()
    }

    /**
     * Seeks to the released position and resumes, but only in a playable state; during loading,
     * buffering or after an error the release only resets the hide timer.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        timerController()
        if (state == State.PLAYING || state == State.PAUSE
                || state == State.END) {
            videoView.seekTo(seekBar.progress)
            start()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(seekBar)
    }

    /**
     * Unlike disController, this always clears the reference, even when the timer has already
     * fired.
     */
    private fun cancelControllerTimer() {
        controllerDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        controllerDisposable = null
    }

    /**
     * Listeners are removed before cancel, so no listener receives the cancel or end events, and
     * null marks that no animator is running.
     */
    private fun cancelTimer() {
        mValueAnimator?.removeAllUpdateListeners()
        mValueAnimator?.removeAllListeners()
        mValueAnimator?.cancel()
        mValueAnimator = null
    }

    /**
     * Replaces any earlier callback; updateTime calls it on every tick.
     */
    fun setProgressUpdateCallback(callback: (Long, Long) -> Unit) {
        progressUpdateCallback = callback
    }
}
