/*
 * setTemplateModel or setSinglePreview releases the old renderers, builds new ones for the model
 * and sets state 1. start then builds a fresh animator at the current time, seeks the sound,
 * preloads that frame and hands the animator to StartPreloadAction. Each animator tick stores time
 * and draws through lockCanvas. The animator, seek and the surface callbacks share time, state and
 * the renderers. renderFrame draws nothing until the surface is available. pause, reset and
 * release stop playback; reset and release also drop the renderers, and release drops the model as
 * well.
 */
package com.jalvetec.video.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import android.view.animation.LinearInterpolator

import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import com.jalvetec.laihuabase.creative.renderer.SoundRenderer
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Completable

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Plays a work (TemplateModel) on a TextureView: a ValueAnimator runs the time from 0 to the work's
 * duration, each tick the GlobalRenderer draws that time into the texture, scaled to fit the
 * view, and a SoundRenderer plays the sounds alongside. In single mode only one scene (index) is
 * played. States: 0 idle, 1 prepared, 2 playing, 3 paused, 4 played to the end.
 */
class PreviewTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs), TextureView.SurfaceTextureListener {

    var restartListener: (() -> Unit)? = null
    var stateChangeListener: ((Int) -> Unit)? = null
    private var mTimeUpdate: ((Int) -> Unit)? = null

    var isLoop = false
    var enableSound = false
    var soundRenderer: SoundRenderer? = null
    var globalRenderer: GlobalRenderer? = null
    var isSingle = false
    var index = 0

    /** Current time in ms, relative to the start of what is played. */
    @Volatile
    var time = 0
    var isCancel = false
    var state = 0
    @Volatile
    var isLoading = false
    val mAnimatorStarted = AtomicBoolean(false)
    /**
     * Set on every animator tick.
     */
    val mIsRender = AtomicBoolean(false)
    val mRenderLock = Any()

    private var mModel: TemplateModel? = null
    /** hashCode() of the model at its last setTemplateModel, so callers can tell it changed since. */
    var lastHaseCode = 0
    private var mAnimator: ValueAnimator? = null
    private var mIsFromSeek = false
    private var mClipRound = false
    private val mParentMatrix = Matrix()
    private val mDrawMatrix = Matrix()
    private val mClipPath = Path()
    private var mSurfaceReady = false

    init {
        surfaceTextureListener = this
        isOpaque = false
    }

    val duration: Int
        get() = globalRenderer?.duration ?: 0

    /** For callers that call the getter as a function. */
    @JvmName("durationOf")
    fun getDuration(): Int = duration

    fun isPlaying(): Boolean = state == 2

    @JvmName("loopSet")
    fun setLoop(loop: Boolean) {
        isLoop = loop
        // Applies to the running animator as well; start reads isLoop when it builds a new one.
        mAnimator?.repeatCount = if (loop) ValueAnimator.INFINITE else 0
    }

    @JvmName("enableSoundOf")
    fun setEnableSound(enable: Boolean) {
        enableSound = enable
    }

    fun setFromSeek(fromSeek: Boolean) {
        mIsFromSeek = fromSeek
    }

    fun setClipRound(clip: Boolean) {
        mClipRound = clip
    }

    fun setParentMatrix(matrix: Matrix) {
        mParentMatrix.set(matrix)
        initiativeInvalidate()
    }

    fun onTimeUpdate(action: (Int) -> Unit) {
        mTimeUpdate = action
    }

    @JvmName("restartListenerOf")
    fun setOnRestartListener(listener: (() -> Unit)?) {
        restartListener = listener
    }

    @JvmName("stateChangeListenerOf")
    fun setOnStateChangeListener(listener: (Int) -> Unit) {
        stateChangeListener = listener
    }

    /** Plays the whole work from its start. */
    fun setTemplateModel(model: TemplateModel) {
        releaseRenderers()
        mModel = model
        lastHaseCode = model.hashCode()
        isSingle = false
        index = 0
        globalRenderer = GlobalRenderer(model)
        // Sound exists only if enableSound was true when the model was set; a later setEnableSound
        // takes effect at updateSound.
        soundRenderer = if (enableSound) SoundRenderer(model) else null
        time = 0
        changeState(1)
        globalRenderer?.preLoadFilter(0)?.schedule()?.subscribe(InternalPreLoadFilterAction, StartErrorConsumer)
    }

    /** Plays only [scene] of [model]; times are relative to the scene's start. */
    fun setSinglePreview(model: TemplateModel, scene: Scene) {
        releaseRenderers()
        mModel = model
        isSingle = true
        // A scene not in the model (indexOf is -1) falls back to the first scene.
        index = Math.max(0, model.scenes.indexOf(scene))
        globalRenderer = GlobalRenderer(model, index)
        soundRenderer = if (enableSound) SoundRenderer(model) else null
        time = 0
        changeState(1)
        internalPreLoad(0).subscribe(InternalPreLoadAction, StartErrorConsumer)
    }

    /** Loads what the frame at [time] needs, on a worker, completing on the main thread. */
    fun internalPreLoad(time: Int): Completable {
        val renderer = globalRenderer ?: return Completable.complete()
        isLoading = true
        // isLoading stays true until the preload completes or fails.
        return renderer.preLoad(time, false, mIsFromSeek).schedule().doFinally { isLoading = false }
    }

    /** Draws the frame at the current time now. */
    fun initiativeInvalidate() {
        // Posted, so the frame is drawn on the UI thread after the current work.
        post { renderFrame(time) }
    }

    fun startDecode() {
        globalRenderer?.startDecode(time, false, mIsFromSeek)
    }

    fun decodeFrame(time: Int) {
        globalRenderer?.decodeFrame(time, false, mIsFromSeek)
    }

    fun start() {
        if (state == 2 || globalRenderer == null) return
        val total = duration
        if (total <= 0) return
        // Starting again after the end restarts from 0.
        if (time >= total) time = 0
        // Values and duration are both in ms, so one value passes per ms. With total 5000 and time
        // 2000, currentPlayTime 2000 resumes at value 2000.
        val animator = ValueAnimator.ofInt(0, total)
        animator.duration = total.toLong()
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = if (isLoop) ValueAnimator.INFINITE else 0
        animator.currentPlayTime = time.toLong()
        animator.addUpdateListener {
            time = it.animatedValue as Int
            mIsRender.set(true)
            renderFrame(time)
            mTimeUpdate?.invoke(time)
        }
        animator.addListener(StartAnimatorListener(this))
        // The old animator is cancelled so only one drives time.
        mAnimator?.cancel()
        mAnimator = animator
        val t1 = System.currentTimeMillis()
        soundRenderer?.seekTo(time)?.subscribe(TimeAction, TimeErrorConsumer)
        // start does not call animator.start() itself. The animator and t1 go to
        // StartPreloadAction once the preload completes.
        internalPreLoad(time).subscribe(StartPreloadAction(animator, t1, this), StartErrorConsumer)
    }

    fun pause() {
        val animator = mAnimator
        if (animator != null && (animator.isStarted || animator.isRunning)) {
            animator.cancel()
        }
        soundRenderer?.pause()
        // Only prepared or playing become paused; idle and ended keep their state.
        if (state == 2 || state == 1) changeState(3)
    }

    fun cancelPreview() {
        pause()
    }

    fun seek(time: Int) {
        // The target is clamped to [0, duration]: seek(-50) gives 0, and seek(9000) with duration
        // 5000 gives 5000.
        val target = Math.max(0, Math.min(time, duration))
        this.time = target
        soundRenderer?.seekTo(target)?.subscribe(TimeAction, TimeErrorConsumer)
        val animator = mAnimator
        // While playing, only the animator moves and its next tick renders. Otherwise the frame is
        // decoded, preloaded and drawn once, and the time is reported here because no tick will
        // report it.
        if (state == 2 && animator != null && animator.isRunning) {
            animator.currentPlayTime = target.toLong()
        } else {
            decodeFrame(target)
            internalPreLoad(target).subscribe({ renderFrame(target) }, { TimeErrorConsumer.accept(it) })
            mTimeUpdate?.invoke(target)
        }
    }

    fun reset() {
        mAnimator?.cancel()
        mAnimator = null
        time = 0
        releaseRenderers()
        // Back to idle with no renderers; a model must be set again before start.
        changeState(0)
    }

    fun release() {
        reset()
        mModel = null
    }

    fun updateVolume() {
        soundRenderer?.updateVolume()
    }

    /** Rebuilds the sound player after the work's sounds changed. */
    fun updateSound() {
        soundRenderer?.release()
        val model = mModel
        // After release mModel is null, so no sound player is rebuilt.
        soundRenderer = if (enableSound && model != null) SoundRenderer(model) else null
    }

    private fun changeState(newState: Int) {
        state = newState
        stateChangeListener?.invoke(newState)
    }

    private fun releaseRenderers() {
        soundRenderer?.release()
        soundRenderer = null
        globalRenderer?.release()
        globalRenderer = null
    }

    private fun renderFrame(t: Int) {
        val renderer = globalRenderer ?: return
        val model = mModel ?: return
        // Needs an available surface with a nonzero size.
        if (!mSurfaceReady || width == 0 || height == 0) return
        val canvas: Canvas = lockCanvas() ?: return
        try {
            // SRC replaces every pixel with opaque black, wiping the previous frame.
            canvas.drawColor(Color.BLACK, android.graphics.PorterDuff.Mode.SRC)
            // The parent matrix is applied before mDrawMatrix, so it transforms the already fitted
            // frame.
            canvas.concat(mParentMatrix)
            val w = model.resolution.width
            val h = model.resolution.height
            // Fits the work's resolution into the view, centred.
            val scale = Math.min(width / w, height / h)
            mDrawMatrix.reset()
            mDrawMatrix.postScale(scale, scale)
            mDrawMatrix.postTranslate((width - w * scale) / 2f, (height - h * scale) / 2f)
            if (mClipRound) {
                // The frame's rectangle is mapped to view coordinates and clipped with 16 px
                // corners.
                val rect = RectF(0f, 0f, w, h)
                mDrawMatrix.mapRect(rect)
                mClipPath.reset()
                mClipPath.addRoundRect(rect, 16f, 16f, Path.Direction.CW)
                canvas.clipPath(mClipPath)
            }
            renderer.render(t, canvas, mDrawMatrix)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The canvas is posted even when rendering throws, which keeps the surface usable.
            unlockCanvasAndPost(canvas)
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        mSurfaceReady = true
        renderFrame(time)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        renderFrame(time)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mSurfaceReady = false
        // Playback stops because there is no surface left to draw on.
        pause()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
