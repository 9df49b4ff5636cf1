/*
 * Plays a scene-based animation timeline as a layer. A ValueAnimator advances the shared
 * millisecond time IllustrateMgr.mAnimCurrTime from 0 to the total duration, and each update maps
 * that time to a scene, reports progress within the scene and moves the sound renderer. A thread
 * running run() renders frames into mBufferBitmap, and render() copies that buffer into
 * mDrawBitmap and draws it; both sides hold mDrawSyncLock, and each render() call wakes the
 * waiting thread for the next frame. tryLoadContent must come first, because it sets the duration
 * and matrix, allocates the bitmaps and starts the thread. resumePlay starts playback, and release
 * ends the loop.
 */
package com.jalvetec.laihuabase.illustrate.layer

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.RectF
import android.view.animation.LinearInterpolator

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import com.jalvetec.laihuabase.creative.renderer.SoundRenderer
import com.jalvetec.laihuabase.illustrate.IllustrateMgr
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.utils.isValidate
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable
import io.reactivex.functions.Action

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min

/**
 * Implements Runnable so that this instance is itself the body of the render thread started in
 * startAnimation.
 */
class JalvetecAniLayer(context: Context) : BaseLayer(context), Runnable {

    /**
     * Keeps the loop in run() alive. run() sets it true and stopRender() sets it false; it is
     * volatile so the loop sees a change made from another thread.
     */
    @Volatile
    private var mIsRunning = false

    /**
     * The non-null assertion means IllustrateMgr.templateModel must be set before this layer is
     * constructed, otherwise construction throws.
     */
    private val model = IllustrateMgr.templateModel!!
    private var mAnimation: ValueAnimator? = null

    //动画总时长
    private var mDuration = 0
    /**
     * Milliseconds elapsed inside the current scene, derived in animationPlayProgress.
     */
    private var mCurrIndexTime = 0
    /**
     * Length of the current scene in milliseconds, taken from its duration in seconds times 1000.
     */
    private var mCurrIndexTotalTime = 0

    //状态在播放、暂停、停止、初始状态
    private var mState: Int = 0

    /**
     * Frame target written by renderToBuffer, which requestRefresh and the render loop call, and
     * also by tryLoadSceneCover.
     */
    private var mBufferBitmap: Bitmap? = null
    private var mBufferCanvas: Canvas? = null
    /**
     * Background of the current scene, already scaled to the view box, and redrawn only when its
     * path changes.
     */
    private var mBgBitmap: Bitmap? = null
    private var mBgCanvas: Canvas? = null
    /**
     * Path of the image now held in mBgBitmap; loadBgBuffer compares against it to skip reloading.
     */
    private var mLastBgPath: String = ""
    /**
     * Copy of mBufferBitmap taken inside render() under the lock, so the view draws a completed
     * frame.
     */
    private var mDrawBitmap: Bitmap? = null
    private var mDrawCanvas: Canvas? = null

    /**
     * Guards the bitmaps shared with the render thread and serves as the monitor for the thread's
     * wait/notify handshake.
     */
    private val mDrawSyncLock = Object()
    private val mRender: GlobalRenderer = GlobalRenderer(model)
    private val mSoundRenderer: SoundRenderer = SoundRenderer(model)
    private var animationPlayListener: AnimationPlayListener? = null
    /**
     * Decides whether renderToBuffer draws mBgBitmap under the materials; atomic because the
     * render thread reads it.
     */
    private var isRenderBg = AtomicBoolean(true)
    //是否渲染背景
    fun setRenderAnimBgEnable(enable: Boolean) {
        // Reloading afterwards makes a stopped or paused view show the change at once, because
        // loadBgBuffer requests a fresh frame whenever the layer is not playing.
        this.isRenderBg.set(enable)
        loadBgBuffer()
    }

    /**
     * On subscription it reads the total length from the renderer, fits the canvas matrix,
     * allocates the buffers and starts the render thread; it does not start the animator.
     */
    override fun tryLoadContent(): Completable {
        return Completable.create { emitter ->
            JalvetecLogger.d("动画Layer ：调用tryLoadContent")
            mDuration = mRender.duration
            mRender.isFromIllustrate = true
            updateCanvasMatrix()
            startAnimation()
            emitter.onComplete()
        }
    }

    /**
     * Allocates three transparent bitmaps sized to the view box, each with its own canvas, and
     * only where isValidate reports the current one unusable, so repeated calls reuse them.
     */
    override fun prepare() {
        if (!mBufferBitmap.isValidate()) {
            mBufferBitmap = ImageUtils.getTranBitmap(mViewBox.width().toInt(), mViewBox.height().toInt())
            mBufferCanvas = Canvas(mBufferBitmap!!)
        }

        if (!mBgBitmap.isValidate()) {
            mBgBitmap = ImageUtils.getTranBitmap(mViewBox.width().toInt(), mViewBox.height().toInt())
            mBgCanvas = Canvas(mBgBitmap!!)
        }

        if (!mDrawBitmap.isValidate()) {
            mDrawBitmap = ImageUtils.getTranBitmap(mViewBox.width().toInt(), mViewBox.height().toInt())
            mDrawCanvas = Canvas(mDrawBitmap!!)
        }
    }

    /**
     * Only logs; playback begins through resumePlay.
     */
    fun start() {
        JalvetecLogger.d("动画Layer ：call start")
    }

    fun pause() {
        pausePlay()
    }

    private fun startAnimation() {
        prepare()
        JalvetecLogger.d("动画Layer ：startAnimation $mIsRunning")
        // The render thread is started only while the flag is false. The current scene's length
        // seeds the progress total.
        if (!mIsRunning) {
            Thread(this).start()
            if (model.scenes.isNotEmpty()) {
                // coerceIn keeps a stale index inside the scene list; for example, index 5 with 3
                // scenes reads scene 2.
                mCurrIndexTotalTime = (model.scenes[IllustrateMgr.mAnimCurrIndex.coerceIn(0, model.scenes.size - 1)].duration * 1000).toInt()
            }
        }
        // The render thread draws only while playing, so in any other state one frame is rendered
        // here directly.
        if (mState != STATE_PLAYING) {
            requestRefresh()
        }
    }

    /**
     * Renders one frame on the calling thread while holding the lock, then wakes any thread
     * waiting on it.
     */
    private fun requestRefresh() {
        synchronized(mDrawSyncLock) {
            renderToBuffer()
            (mDrawSyncLock as Object).notifyAll()
        }
    }

    /**
     * Builds a fresh animator over the whole timeline and, on API 22 and above, jumps it to the
     * saved time: mAnimCurrTime 3000 of mDuration 12000 gives fraction 0.25. Below API 22 playback
     * restarts from 0.
     */
    private fun startAnim() {
        mAnimation = ValueAnimator.ofInt(0, mDuration)
        if (IllustrateMgr.mAnimCurrTime > 0) {
            val fraction = IllustrateMgr.mAnimCurrTime * 1.0f / mDuration
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                mAnimation?.setCurrentFraction(fraction)
            }
        }
        mAnimation?.let { animation ->
            animation.interpolator = LinearInterpolator()
            animation.duration = mDuration.toLong()
            // Each frame writes the animated value back into the shared time, so other methods
            // read progress from IllustrateMgr and not from the animator.
            animation.addUpdateListener { value ->
                IllustrateMgr.mAnimCurrTime = value.animatedValue as Int
                animationPlayProgress()
            }
            animation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                // cancel() also ends an animator, so onPlayEnd fires only when the time actually
                // reached the end.
                override fun onAnimationEnd(animation: Animator) {
                    if (IllustrateMgr.mAnimCurrTime == mDuration) {
                        animationPlayListener?.onPlayEnd()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                // The state becomes PLAYING only when the animator really starts, not when
                // startAnim is called.
                override fun onAnimationStart(animation: Animator) {
                    mState = STATE_PLAYING
                }
            })
            mSoundRenderer.start()
            animation.start()
        }
    }

    /**
     * Runs on every animator update and after manual time changes: it first refreshes the scene
     * index, then reports progress and syncs the sound.
     */
    private fun animationPlayProgress() {
        val sceneStartTime = updateIndexFromTime()
        // Elapsed time is the scene length minus the time left before the scene ends: length 3000,
        // end 5000 and current time 3500 give 3000 - 1500 = 1500.
        mCurrIndexTime =
            mCurrIndexTotalTime - (sceneStartTime - IllustrateMgr.mAnimCurrTime)

        animationPlayListener?.onProgress(
            mCurrIndexTime,
            mCurrIndexTotalTime,
            IllustrateMgr.mAnimCurrIndex
        )

        mSoundRenderer.updateTime(IllustrateMgr.mAnimCurrTime)
    }

    /**
     * The old animator loses its listeners and is cancelled before a new one is built, so only one
     * drives the shared time; startAnim continues from mAnimCurrTime.
     */
    fun resumePlay() {
        if (mState == STATE_PAUSE || mState == STATE_STOP) {
            mAnimation?.let { animation ->
                animation.removeAllUpdateListeners()
                animation.cancel()
            }
            startAnim()
        }
    }

    /**
     * Cancelling leaves mAnimCurrTime at its last value, and resumePlay later continues from
     * there; only a playing layer changes state.
     */
    fun pausePlay() {
        if (mState == STATE_PLAYING) {
            mAnimation?.let { animation ->
                animation.removeAllUpdateListeners()
                animation.cancel()
            }
            mSoundRenderer.pause()
            mState = STATE_PAUSE
        }
    }

    /**
     * A stop at the very end keeps the time there. A second stop at the end, or any stop before
     * the end, rewinds to the start of the current scene and reports that progress.
     */
    fun stopPlay() {
        JalvetecLogger.d("WSY", "stopPlay()")
        if (IllustrateMgr.mAnimCurrTime == mDuration) {
            if (mState == STATE_PLAYING || mState == STATE_PAUSE) {
                mAnimation?.let { animation ->
                    animation.removeAllUpdateListeners()
                    animation.cancel()
                }
                mSoundRenderer.pause()
                mState = STATE_STOP
            } else if (mState == STATE_STOP) {
                //上次是停止状态，需要重新计算时间
                mAnimation?.let { animation ->
                    animation.removeAllUpdateListeners()
                    animation.cancel()
                }
                mSoundRenderer.pause()
                mState = STATE_STOP
                val (startTime) = getSceneTimeRange(IllustrateMgr.mAnimCurrIndex)
                IllustrateMgr.mAnimCurrTime = startTime
                animationPlayProgress()
            }
        } else {
            if (mState == STATE_PLAYING || mState == STATE_PAUSE) {
                mAnimation?.let { animation ->
                    animation.removeAllUpdateListeners()
                    animation.cancel()
                }
                mSoundRenderer.pause()
                mState = STATE_STOP
                val (startTime) = getSceneTimeRange(IllustrateMgr.mAnimCurrIndex)
                IllustrateMgr.mAnimCurrTime = startTime
                animationPlayProgress()
            }
        }
    }

    /**
     * Jumps to 100 ms past the target scene's start. updateIndexFromTime accepts a time on either
     * boundary and checks earlier scenes first: with scenes of 2 s and 3 s, time 2000 resolves to
     * scene 0 and 2100 to scene 1.
     */
    fun changeSceneIndex(index: Int) {
        if (index != IllustrateMgr.mAnimCurrIndex) {
            val (startTime, endTime) = getSceneTimeRange(index)
            JalvetecLogger.d("跳转到场景$index in $startTime..$endTime")
            val fraction = (1.0f * startTime.toFloat() + 100f) / mDuration
            // While the animator runs, seeking it lets the update listener set the time and scene;
            // otherwise the time is set and progress reported here.
            if (mAnimation?.isRunning == true) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    mAnimation?.setCurrentFraction(fraction)
                }
            } else if (mState == STATE_PAUSE || mState == STATE_STOP) {
                IllustrateMgr.mAnimCurrTime = startTime + 100
                animationPlayProgress()
            }

            if (mState != STATE_PLAYING) {
                requestRefresh()
            }
            // The sound is seeked to the new time in every case.
            seekToSound(IllustrateMgr.mAnimCurrTime)
        }
    }

    /**
     * A playing layer is paused during the seek and resumed when the seek completes, which
     * rebuilds the animator from the current time.
     */
    private fun seekToSound(time: Int) {
        var playing = false
        if (mState == STATE_PLAYING) {
            pause()
            playing = true
        }
        mSoundRenderer.seekTo(time).schedule().subscribe(Action {
            if (playing) {
                resumePlay()
            }
        })
    }

    /**
     * 获取某一个场景 动画开始时间和结束时间
     */
    private fun getSceneTimeRange(sceneIndex: Int): Pair<Int, Int> {
        // Sums scene durations, in seconds times 1000, up to the index: scenes of 2.0 s and 3.0 s
        // give (2000, 5000) for index 1. A negative index gives (0, 0).
        var start = 0
        var end = 0
        if (sceneIndex >= 0) {
            for (i in 0..sceneIndex) {
                end = (model.scenes[i].duration * 1000).toInt() + start
                if (i == sceneIndex) {
                    break
                } else {
                    start = end
                }
            }
        }
        return Pair(start, end)
    }

    /**
     * 根据时间更新渲染到第几场景
     */
    private fun updateIndexFromTime(): Int {
        //寻找当前时间走到第几个场景了
        var tempDuration = 0
        var timeLine = 0
        var index = 0
        // Scans for the first scene whose range, boundaries included, holds the current time, and
        // returns that scene's end. If no scene matches, index stays 0 and the whole timeline
        // length is returned.
        for (i in model.scenes.indices) {
            timeLine = (model.scenes[i].duration * 1000).toInt() + tempDuration
            if (timeLine >= IllustrateMgr.mAnimCurrTime && tempDuration <= IllustrateMgr.mAnimCurrTime) {
                index = i
                break
            } else {
                tempDuration = (model.scenes[i].duration * 1000).toInt() + tempDuration
                timeLine = tempDuration
            }
        }

        // A scene change also updates the scene length, copies the index into
        // IllustrateMgr.currIndex and reloads the background.
        if (index != IllustrateMgr.mAnimCurrIndex) {
            IllustrateMgr.mAnimCurrIndex = index
            mCurrIndexTotalTime = (model.scenes[IllustrateMgr.mAnimCurrIndex].duration * 1000).toInt()
            IllustrateMgr.currIndex = index
            loadBgBuffer()
            JalvetecLogger.d("当前场景Index${IllustrateMgr.mAnimCurrIndex}")
        }
        return timeLine
    }

    /**
     * Scales the model resolution uniformly to fit inside the view box, anchored at the origin: a
     * 1920x1080 model in a 1080x1080 view gives min(0.5625, 1.0) = 0.5625.
     */
    private fun updateCanvasMatrix() {
        //宫格居中
        val sceneRect = RectF(
            0f, 0f,
            model.resolution.width.toFloat(),
            model.resolution.height.toFloat()
        )
        mCanvasMatrix.reset()
        val scale = min(
            mViewBox.width() / sceneRect.width(),
            mViewBox.height() / sceneRect.height()
        )
        mCanvasMatrix.postScale(scale, scale)
    }

    /**
     * The copy and the draw happen under the lock, so render-thread writes, which also hold it,
     * cannot overlap them; notifyAll then releases that thread for the next frame.
     */
    override fun render(canvas: Canvas) {
        if (mIsRender.get()) {
            canvas.save()
            synchronized(mDrawSyncLock) {
                mBufferBitmap?.let { bitmap ->
                    mDrawCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    mDrawCanvas?.drawBitmap(bitmap, 0f, 0f, null)
                }
                mDrawBitmap?.let { bitmap ->
                    canvas.drawBitmap(bitmap, 0f, 0f, null)
                }
                (mDrawSyncLock as Object).notifyAll()
            }
            canvas.restore()
        }
    }

    /**
     * Each pass, while rendering is enabled and the state is playing, waits for a notify and then
     * renders the frame for the current time. Leaving the loop frees the renderers and bitmaps.
     */
    override fun run() {
        JalvetecLogger.d("动画Layer ：start render!")
        mIsRunning = true
        loadBgBuffer()
        // Aligns the sound with the saved time before the first frame.
        mSoundRenderer.seekTo(IllustrateMgr.mAnimCurrTime).schedule().subscribe()

        while (mIsRunning) {
            if (mIsRender.get() && mState == STATE_PLAYING) {
                synchronized(mDrawSyncLock) {
                    (mDrawSyncLock as Object).wait()
                    renderToBuffer()
                }
            }
        }
        JalvetecLogger.d("动画Layer ：thread stop ")
        onDestroy()
    }

    /**
     * The empty Completable only runs the stop through schedule(). Clearing the flag and notifying
     * wakes a waiting render thread so it leaves its loop.
     */
    private fun stopRender() {
        Completable.create { emitter ->
            emitter.onComplete()
        }.schedule().subscribe(Action {
            stopPlay()
            mIsRunning = false
            notifySyncLock()
        })
    }

    /**
     * Teardown is asynchronous: resources are freed later by the render thread through onDestroy.
     */
    override fun release() {
        JalvetecLogger.d("动画Layer ：call release ${mAnimation?.isRunning}")
        stopRender()
    }

    fun onDestroy() {
        mRender.release()
        mSoundRenderer.release()
        ImageUtils.recycle(mBufferBitmap)
        ImageUtils.recycle(mBgBitmap)
    }

    private fun notifySyncLock() {
        synchronized(mDrawSyncLock) {
            (mDrawSyncLock as Object).notifyAll()
        }
    }

    /**
     * Pausing the animator together with rendering keeps the timeline from advancing while nothing
     * is drawn.
     */
    override fun setRenderEnable(enable: Boolean) {
        super.setRenderEnable(enable)
        mAnimation?.let { animator ->
            if (enable) animator.resume() else animator.pause()
        }
    }

    /**
     * 渲染当前帧到Buffer内存
     */
    private fun renderToBuffer() {
        // The background is drawn before concat, so it stays in view-box pixels, while the
        // materials go through the model-to-view scale. The preload is subscribed but not awaited.
        mBufferCanvas?.let { canvas ->
            canvas.save()
            mRender.preLoad(IllustrateMgr.mAnimCurrTime, false, false)
                .subscribe()
            //step1: 清空画布
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            //step2: 渲染背景
            if (isRenderBg.get()) {
                mBgBitmap?.let { bitmap ->
                    canvas.drawBitmap(bitmap, 0f, 0f, null)
                }
            }
            //step3: 渲染素材
            canvas.concat(mCanvasMatrix)
            mRender.render(IllustrateMgr.mAnimCurrTime, canvas)

            canvas.restore()
        }
    }

    /**
     * Does nothing until prepare has created mBgCanvas. The image is stretched on each axis
     * separately to the view box and drawn under the lock because renderToBuffer reads mBgBitmap;
     * the decoded source is recycled afterwards.
     */
    private fun loadBgBuffer() {
        mBgCanvas?.let { canvas ->
            val background: String = IllustrateModelMgr.getBackground(IllustrateMgr.mAnimCurrIndex)
            val path: String = IllustrateModelMgr.getResourceUrl(background, IllustrateMgr.mAnimCurrIndex)

            if (mLastBgPath != path) {
                mLastBgPath = path
                val bg: Bitmap? = ImageUtils.getImageFromPath(mLastBgPath)
                synchronized(mDrawSyncLock) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    if (bg != null) {
                        val matrix = Matrix()
                        matrix.reset()
                        matrix.postScale(
                            mViewBox.width() / bg.width,
                            mViewBox.height() / bg.height,
                            0f,
                            0f
                        )
                        canvas.drawBitmap(bg, matrix, null)
                        ImageUtils.recycle(bg)
                    }
                }
            }

            // In any state but playing, a frame is rendered so the background shows without
            // waiting for playback.
            if (mState != STATE_PLAYING) {
                requestRefresh()
            }
        }
    }

    fun setOnAnimationPlayListener(listener: AnimationPlayListener) {
        this.animationPlayListener = listener
    }

    /**
     * Callbacks fired from the animator listeners; times are in milliseconds and currIndex is the
     * scene index.
     */
    interface AnimationPlayListener {
        fun onPlayEnd()
        fun onProgress(
            currIndexTime: Int,
            currIndexTotalTime: Int,
            currIndex: Int
        )
    }

    /**
     * Draws a still cover of the current scene into mBufferBitmap through mMatrix: the background
     * first, then the materials after blocking up to 10 seconds for their preload.
     */
    private fun tryLoadSceneCover() {
        if (!mViewBox.isEmpty) {
            mBufferCanvas?.let { canvas ->
                canvas.save()
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                val scene = IllustrateModelMgr.getBackground(IllustrateMgr.mAnimCurrIndex)
                val bgPath: String = IllustrateModelMgr.getResourceUrl(scene, IllustrateMgr.mAnimCurrIndex)
                mBufferBitmap?.eraseColor(Color.TRANSPARENT)
                val bgBitmap = ImageUtils.getImageFromPath(bgPath)
                if (bgBitmap != null) {
                    canvas.drawBitmap(bgBitmap, mMatrix, null)
                    ImageUtils.recycle(bgBitmap)
                }
                canvas.restore()
                canvas.save()
                mRender.preLoad(IllustrateMgr.mAnimCurrTime, false, false)
                        .blockingGet(10, TimeUnit.SECONDS)
                mRender.render(IllustrateMgr.mAnimCurrTime, canvas, mMatrix)
                canvas.restore()
            }
        }
    }

    /**
     * Rebuilds mMatrix as the uniform fit scale on every call, but redraws the cover only when the
     * index changes, with the time set 100 ms into the chosen scene.
     */
    fun setAnimSceneIndex(index: Int) {
        val model = IllustrateMgr.templateModel!!
        //宫格居中
        val sceneRect = RectF(
            0f, 0f,
            model.resolution.width.toFloat(),
            model.resolution.height.toFloat()
        )
        val scale = min(
            mViewBox.width() / sceneRect.width(),
            mViewBox.height() / sceneRect.height()
        )
        mMatrix.reset()
        mMatrix.preScale(scale, scale)
        if (IllustrateMgr.mAnimCurrIndex != index) {
            IllustrateMgr.mAnimCurrIndex = index
            IllustrateMgr.mAnimCurrTime = getSceneTimeRange(IllustrateMgr.mAnimCurrIndex).first + 100
            tryLoadSceneCover()
        }
    }

    /**
     * Paints black, then the cover buffer when it has not been recycled.
     */
    fun renderSceneCover(canvas: Canvas) {
        if (mIsRender.get()) {
            canvas.save()
            canvas.drawColor(Color.BLACK)
            mBufferBitmap?.let {
                if (!it.isRecycled) {
                    canvas.drawBitmap(it, 0f, 0f, null)
                }
            }
            canvas.restore()
        }
    }

    /**
     * State codes compared against mState; STATE_STOP is also the initial state.
     */
    companion object {
        private const val STATE_PAUSE = 3
        private const val STATE_PLAYING = 2
        private const val STATE_STOP = 4
    }

    /**
     * Rendering starts enabled and the layer starts stopped, so the first resumePlay call is
     * accepted and starts playback.
     */
    init {
        mIsRender.set(true)
        mState = STATE_STOP
    }
}
