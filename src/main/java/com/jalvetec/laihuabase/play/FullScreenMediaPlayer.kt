/*
 * Wraps a video view (`video_exo`) in a full-screen player with play/pause, seek bar, time label,
 * blurred cover, loading indicator, mobile-network prompt and an auto-hiding controller. `init`
 * inflates the layout and subscribes to the video view's completion, error, loading, status and
 * ready streams, which drive the UI. Two `ValueAnimator`s act as timers: `controllerEngine` shows
 * the controller and hides it again after five seconds, and `progressEngine` ticks every frame to
 * refresh time, seek bar and network checks. `setVideoUrl` should come before playback;
 * `onDestroy` stops the timers, clears subscriptions and releases the video view.
 */
package com.jalvetec.laihuabase.play

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.android.laihuabase.R
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.clickSelect
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.pressTextColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.select
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.laihuabase.utils.imageloader.BlurTransformation
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observables.ConnectableObservable

import kotlinx.android.synthetic.main.layout_full_screen_mediaplayer.view.*

import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

class FullScreenMediaPlayer : ConstraintLayout, SeekBar.OnSeekBarChangeListener {
    val TAG = "FullScreenMediaPlayer"
    private lateinit var containerView: View
    /**
     * Fed from the container's touch listener, so taps and double taps anywhere on the inflated
     * layout reach `GestureListener`.
     */
    private lateinit var gestureDetector: GestureDetector

    constructor(ctx: Context) : super(ctx) {
        gestureDetector = GestureDetector(context, GestureListener())
        init()
    }

    constructor(ctx: Context, attr: AttributeSet) : super(ctx, attr) {
        gestureDetector = GestureDetector(context, GestureListener())
        init()
    }

    constructor(ctx: Context, attr: AttributeSet, defStyleAttr: Int) : super(
            ctx,
            attr,
            defStyleAttr
    ) {
        gestureDetector = GestureDetector(context, GestureListener())
        init()
    }

    /**
     * Set once a seek-bar drag ends, so the next ready event restores the pre-drag play state
     * instead of treating it as a fresh start; also stops `tryFitVideoSize` from resizing during
     * seeks.
     */
    internal var isTouchSeek: Boolean = false
    /**
     * Whether playback was already paused (play button selected) when the drag began.
     */
    internal var isTouchBeforePause: Boolean = false
    internal val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }


    private var mUri: Uri? = null
    private var progressEngine: ValueAnimator? = null
    internal var loadingDisposable: Disposable? = null
    private var fullScreenFunction: ((Boolean) -> Unit)? = null
    var onControllerVisibleChange: ((Boolean) -> Unit)? = null
    private var pullDownBack: (() -> Unit)? = null
    /**
     * Set on completion and never read in this class.
     */
    private var isFinish = false

    var onEnd: (() -> Unit)? = null
    var onStart: (() -> Unit)? = null
    var onPause: (() -> Unit)? = null
    var onReady: ((Int, Int) -> Unit)? = null

    /**
     * Used as a five-second timer, not for its value: start shows the controller, and end or
     * cancel hides it. `toggleController` calls `end()` to hide it at once.
     */
    private val controllerEngine: ValueAnimator by lazy {
        ValueAnimator.ofInt(3).setDuration(5000).apply {
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    setControllerVisible(false)
                }

                override fun onAnimationCancel(animation: Animator) {
                    setControllerVisible(false)
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    setControllerVisible(true)
                }

            })
        }
    }

    private fun init() {
        containerView = LayoutInflater.from(context).inflate(R.layout.layout_full_screen_mediaplayer, this)
        // `onDown` returns true in `GestureListener`; without that the detector would not receive
        // the rest of the gesture and taps would not fire.
        containerView.setOnTouchListener { v, event -> gestureDetector.onTouchEvent(event) }
        video_exo.setVisible(false)
        tv_full_screen_error.round(2F, 0, 1F, Color.WHITE)
        tv_full_screen_error.pressTextColor(Color.WHITE, "#323232".parseColor())
        tv_full_screen_error.click {
            full_screen_error_layout.setVisible(false)
            video_exo.reTry()
        }
        // The button's selected state means "paused": `onPause` sets it true and `start` sets it
        // false.
        iv_control_play.clickSelect(R.drawable.ic_pause_small, R.drawable.ic_play_small) {
            togglePlay()
        }

        tv_keep_play.round(5F, 0, 1F, Color.WHITE)
        tv_keep_play.click {
            // Stored in the companion object, so consent given here applies to every player
            // instance in the process.
            mobileNetYes = true
            mobile_net_layout.setVisible(false)
            start()
        }
        iv_fullscreen.clickSelect(R.drawable.ic_fullscreen, R.drawable.icon_fullscreen_collapse) { select ->
            iv_fullscreen.isSelected = false
            fullScreenFunction?.invoke(select)
        }
        iv_fullscreen_pull.select(R.drawable.ic_pull_down, R.drawable.ic_fullscreen_back)
        iv_fullscreen_pull.click {
            pullDownBack?.invoke()
        }
        full_screen_seekBar.setOnSeekBarChangeListener(this)

        // Completion shows the play icon and cover, stops both timers, then forces the controller
        // visible again because `controllerEngine.end()` just hid it.
        compositeDisposable += video_exo.onComplete().subscribe {
            iv_control_play.isSelected = true
            iv_full_video_cover.setVisible(true)
            isTouchSeek = false
            isFinish = true
            onEnd?.invoke()
            progressEngine?.end()
            controllerEngine.end()
            setControllerVisible(true)
        }

        compositeDisposable += video_exo.onError().subscribe {
            loadingVisible(false)
            R.string.loading_error.toastS()
            full_screen_error_layout.setVisible(true)
        }

        compositeDisposable += video_exo.onLoadingChange().subscribe {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("onLoadingChange :" + it + " ")
            loadingVisible(it)
        }

        compositeDisposable += video_exo.onStatusChange().subscribe({
            JalvetecLogger.d("exo播放状态发生改变")
            if (video_exo.isPlaying()) {
                onStart?.invoke()
            } else {
                onPause?.invoke()
            }
        }) {
            it.printStackTrace()
        }

        // A ready event with position 0 is a fresh load: `onReady` reports the size, the view is
        // revealed, and `noPlay` records a pause requested before loading finished. A ready event
        // after a drag keeps the paused icon only if the video was paused before the drag
        // (`isTouchSeek && isTouchBeforePause`). Pausing is delayed 100 ms so it follows
        // `startEngine` and the playback that resumes after seeking.
        compositeDisposable += video_exo.onReady().subscribe {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d(" onReady :" + video_exo.currentTime)
            val isCurrentProgressZero = video_exo.currentTime == 0
            var noPlay = false
            if (isCurrentProgressZero) {
                noPlay = iv_control_play.isSelected
                onReady?.invoke(video_exo.videoWidth, video_exo.videoHeight)
                video_exo.setVisible(true)
            }
            val noStatChange = isTouchSeek && isTouchBeforePause
            iv_control_play.isSelected = noStatChange
            full_screen_seekBar.max = video_exo.duration
            prepareProgressEngine(video_exo.duration)
            JalvetecLogger.t(TAG)
            JalvetecLogger.d(" width " + video_exo.videoWidth + " height: " + video_exo.videoHeight + " ")
            tryFitVideoSize()
            loadCover()
            startEngine()
            if (isTouchSeek) {
                if (isTouchBeforePause) {
                    postDelayed({ onPause() }, 100)
                }
                isTouchSeek = false
            } else if (noPlay) {
                postDelayed({ onPause() }, 100)
            }
        }
    }

    private fun togglePlay() {
        if (iv_control_play.isSelected) {
            onPause()
        } else {
            start()
        }
    }

    private var cover = ""

    /**
     * Shadows show only for portrait video (height greater than width). The cover loads once per
     * view: scaleY is set to -1 as the loaded flag, which also mirrors the blurred background
     * vertically.
     */
    internal fun loadCover() {
        val isVerticalVideo = video_exo.videoHeight > video_exo.videoWidth
        arrayOf(iv_top_shadow, iv_bottom_shadow).forEach {
            it.setVisible(isVerticalVideo)
        }
        // scaleY == -1 marks that the cover has already been loaded
        if (img_full_screen_media_bg.scaleY == -1f) return
        context.loadImage(cover, img_full_screen_media_bg, transform = {
            it.transform(BlurTransformation(30, 4, RectF(0.25f, 0f, 0.5f, 1f)))
        })
        img_full_screen_media_bg.scaleY = -1f
        context.loadImage(cover, iv_full_video_cover)
    }

    var isShowBackBtn = true
    var isShowBottomControll = true
    var fitVideo: Boolean = true

    internal fun tryFitVideoSize() {
        // Skipped after a seek and when `fitVideo` is false. The height comes from the video's
        // width and height via `ViewUtils`.
        if (isTouchSeek || !fitVideo) return
        val lp = video_exo.layoutParams as LayoutParams
        lp.height = ViewUtils.computeDistanceWithPhoneRealWidth(video_exo.videoWidth, video_exo.videoHeight)
        JalvetecLogger.t(TAG)
        JalvetecLogger.d(" tryFitVideoSize ${lp.height}: ")
        video_exo.layoutParams = lp
    }

    /**
     * Built only once, on the first ready event. Its 10,000,000 ms duration just keeps it ticking;
     * `updateTime` reads the real position from the video view and ignores the animated value.
     */
    internal fun prepareProgressEngine(duration: Int) {
        if (progressEngine != null) return
        progressEngine = ValueAnimator.ofInt(0, duration).apply {
            setDuration(10000000)
            interpolator = LinearInterpolator()
            addUpdateListener { updateTime() }
        }
    }

    /**
     * Converts milliseconds to mm:ss. Example: a duration of 125000 ms gives 125 s, so 2 min 5 s,
     * shown as "02:05". Minutes are not wrapped into hours. Runs on every animator frame, so the
     * network check repeats throughout playback.
     */
    private fun updateTime() {
        val currentTime = video_exo.currentTime
        val totalSeconds = video_exo.duration.toLong() / 1000
        val minute = totalSeconds / 60
        val second = totalSeconds % 60
        val df = DecimalFormat("00")
        val totalTimeText = df.format(minute) + ":" + df.format(second)
        val currentSeconds = currentTime.toLong() / 1000
        val currentMinute = currentSeconds / 60
        val currentSecond = currentSeconds % 60
        val df1 = DecimalFormat("00")
        val currentTimeText = df1.format(currentMinute) + ":" + df1.format(currentSecond)
        tv_time.text = "$currentTimeText/$totalTimeText"
        full_screen_seekBar.progress = currentTime
        judgeMobileNet()
    }

    fun getDuration(): Int = if (video_exo != null) video_exo.duration else 0
    fun getCurrentTime(): Int = if (video_exo != null) video_exo.currentTime else 0

    fun setCover(url: String?) {
        cover = url ?: ""
    }

    /**
     * A null uri is stored but loads nothing and shows no loading indicator.
     */
    fun setVideoUrl(uri: Uri?) {
        mUri = uri
        if (uri != null) {
            video_exo.setDataSource(uri)
            loadingVisible(true)
        }
    }

    fun start() {
        iv_control_play.isSelected = false
        iv_full_video_cover.setVisible(false)
        video_exo.start()
        startEngine()
    }

    /**
     * The seek bar drops to 0 until the next tick writes the real position.
     */
    internal fun startEngine() {
        controllerEngine.start()
        full_screen_seekBar.progress = 0
        progressEngine?.start()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    /**
     * Skips only when the progress timer exists and is not running; with no timer yet (`null ==
     * false` is false), the video still pauses.
     */
    fun onPause() {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d(" onPause: ")
        if (progressEngine?.isRunning == false) return
        video_exo.pause()
        iv_control_play.isSelected = true
        progressEngine?.pause()
    }

    /**
     * Resumes only a video that is paused, not in the error state, and whose progress timer is
     * running.
     */
    fun onResume() {
        if (video_exo.isPlaying()) return
        if (full_screen_error_layout.visibility == View.VISIBLE) return
        if (progressEngine?.isRunning == false) return
        if (!video_exo.isPaused()) return
        start()
    }

    /**
     * With the back button enabled, the pull-down icon follows the controller. Otherwise only the
     * bottom bar is toggled, and `isShowBottomControll` keeps it hidden. Shadows follow only for
     * video that is portrait or square.
     */
    internal fun setControllerVisible(visible: Boolean) {
        if (isShowBackBtn) {
            arrayOf(bottom_controller, iv_fullscreen_pull).forEach {
                it.setVisible(visible)
            }
        } else {
            bottom_controller.setVisible(visible && isShowBottomControll)
        }
        onControllerVisibleChange?.invoke(visible)
        val isVerticalVideo = video_exo.videoHeight >= video_exo.videoWidth
        if (!isVerticalVideo) return
        arrayOf(iv_top_shadow, iv_bottom_shadow).forEach {
            it.setVisible(visible)
        }
    }

    private fun toggleController() {
        if (bottom_controller.visibility == View.VISIBLE) {
            controllerEngine.end()
        } else {
            controllerEngine.start()
        }
    }

    fun setPullDown(pullDown: () -> Unit) {
        pullDownBack = pullDown
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Double tap toggles playback; `onResume`'s guards can still leave a paused video paused.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            JalvetecLogger.d("手势监听 onDoubleClick!!")
            if (video_exo.isPaused()) {
                onResume()
            } else {
                onPause()
            }
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            JalvetecLogger.d("手势监听 onSingleTap!!")
            toggleController()
            return super.onSingleTapConfirmed(e)
        }

        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

    }

    /**
     * Showing the loader connects a one-second timer, so it appears only if loading lasts longer
     * than that; hiding it disposes any pending timer and hides the view.
     */
    fun loadingVisible(visible: Boolean) {
        if (visible) {
            loadingDisposable = loadingPublisher.connect()
        } else {
            loadingDisposable?.dispose()
            load_view.setVisible(visible)
        }
    }


    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // A zero video size means nothing is ready yet, so drags are ignored.
        if (video_exo.videoWidth == 0 || video_exo.videoHeight == 0) return
        isTouchBeforePause = iv_control_play.isSelected
        onPause()
        // Pausing the controller timer keeps the bar visible while dragging.
        controllerEngine.pause()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (video_exo.videoWidth == 0 || video_exo.videoHeight == 0) return
        if (seekBar != null) {
            video_exo.seekTo(seekBar.progress)
            progressEngine?.run {
                // Inside `run`, `duration` is the animator's own 10,000,000 ms, not the video
                // length. Example: progress 30000 of max 60000 sets play time 5,000,000.
                setCurrentPlayTime(duration * seekBar.progress / seekBar.max)
            }
        }
        isTouchSeek = true
    }

    fun setOnFullScreenChangeSize(function: (Boolean) -> Unit) {
        this.fullScreenFunction = function
    }

    /**
     * `publish` makes the timer start only on `connect()`. `doOnSubscribe` adds the subscription
     * to `compositeDisposable` and stores it, so both `loadingVisible(false)` and `onDestroy` can
     * cancel it.
     */
    private val loadingPublisher: ConnectableObservable<Long> by lazy {
        Observable.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    compositeDisposable.add(it)
                    loadingDisposable = it
                }.doOnNext {
                    load_view.setVisible(true)
                }.publish()
    }

    companion object {
        // 用户是否同意在3g或者4g网络下继续播放
        var mobileNetYes = false
    }

    /**
     * Listeners are removed before `end()` so no frame update runs after teardown;
     * `progressEngine` is nulled so the checks elsewhere treat it as absent.
     */
    fun onDestroy() {
        progressEngine?.removeAllUpdateListeners()
        progressEngine?.end()
        progressEngine = null
        controllerEngine.removeAllUpdateListeners()
        controllerEngine.end()
        compositeDisposable.clear()
        video_exo.release()
    }

    /**
     * Local files and prior consent skip the check. On a non-Wi-Fi connection the prompt is shown
     * and a pause is posted on each progress tick until the user accepts.
     */
    private fun judgeMobileNet() {
        if (mobileNetYes) return
        if (mUri?.toString().isLocalPath()) return
        val isMobileNet = !NetworkUtils.isWifiConnected()
        mobile_net_layout.setVisible(isMobileNet)
        if (isMobileNet) {
            postDelayed({ onPause() }, 100)
        }
    }

    /**
     * Builds a ConstraintLayout ratio such as "W,16:9" for w=16, h=9, where "W," means the width
     * is derived from the height. The last ratio applied is kept in the view's tag, so repeated
     * calls with the same values do nothing.
     */
    fun changeVideoRadio(w: Int, h: Int) {
        val newRadio = "W,${w}:$h"
        val lastRadio = (video_exo.tag ?: "") as String
        JalvetecLogger.d("上一次比例是$lastRadio,本次比例是$newRadio")
        if (lastRadio != newRadio) {
            val lp = video_exo.layoutParams as LayoutParams
            lp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
            lp.height = 0
            val cs = ConstraintSet()
            cs.connect(R.id.video_exo, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            cs.connect(R.id.video_exo, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            cs.connect(R.id.video_exo, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            cs.connect(R.id.video_exo, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            cs.setDimensionRatio(R.id.video_exo, newRadio)
            cs.applyTo(parent_view)
            video_exo.tag = newRadio
        }
    }

    fun showBackBtn(isShow: Boolean) {
        isShowBackBtn = isShow
        iv_fullscreen_pull.setVisible(isShow)
    }

    /**
     * Always returns false.
     */
    fun handleBackPressed(): Boolean {
        return false
    }

    /**
     * Sets only the icon state; no callback is fired.
     */
    fun setFullScreenBtnStatus(isFullScreen: Boolean) {
        iv_fullscreen.isSelected = isFullScreen
    }

    fun setFullScreenBtnShow(isShow: Boolean) {
        iv_fullscreen.setVisible(isShow)
    }

    fun setBottomControllShow(isShow: Boolean) {
        isShowBottomControll = isShow
        bottom_controller.setVisible(isShow)
    }

    val videoSize: Size get() = Size(video_exo.videoWidth, video_exo.videoHeight)

    fun setMaskViewShow(isShow: Boolean) {
        mask_view.setVisible(isShow)
    }

    /**
     * Seeks the video view directly, without the seek-bar and timer bookkeeping done in
     * `onStopTrackingTouch`.
     */
    fun seekTo(time: Long) {
        video_exo.seekTo(time)
    }
}
