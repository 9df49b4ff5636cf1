/*
 * Renders one scene sprite onto a Canvas, picking its enter, stay or exit phase from the scene
 * time and drawing the sprite's material with the matching transform. A scene time is first turned
 * into a RenderItem (phase, transform progress, drawable progress); innerRender chains the enter,
 * stay and exit transforms into the shared tempMatrix; renderDrawable then draws the drawable plus
 * any clip, delete overlay and gesture. When the material is not ready, a rounded loading or
 * failure rectangle is drawn instead. updateInfo must run after the sprite changes, because the
 * timing info, transforms and gesture renderers are built from it.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.animation.AccelerateInterpolator

import com.google.gson.Gson
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.MaterialResCacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.drawable.DrawableFactory
import com.jalvetec.laihuabase.creative.drawable.GifDrawable
import com.jalvetec.laihuabase.creative.drawable.SvgPhotoFrameDrawable
import com.jalvetec.laihuabase.creative.drawable.TextDrawable
import com.jalvetec.laihuabase.creative.drawable.VideoDrawable
import com.jalvetec.laihuabase.creative.renderer.animator.AnimatorFactory
import com.jalvetec.laihuabase.creative.renderer.animator.BaseAnimator
import com.jalvetec.laihuabase.creative.renderer.transform.BaseTransform
import com.jalvetec.laihuabase.creative.renderer.transform.ClipTransform
import com.jalvetec.laihuabase.creative.renderer.transform.NormalTransform
import com.jalvetec.laihuabase.creative.renderer.transform.TransformFactory
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.StayAnim
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.model.getAttachAnim
import com.jalvetec.laihuabase.model.transformDurationToLong
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

class SpriteRenderer(val sprite: Sprite){
    /**
     * Timing snapshot of the sprite (start, end, enter, stay and exit durations); it is replaced
     * in updateInfo, so the old timing stays in use until that call.
     */
    private var info: RenderInfo
    private val resolution: Resolution
    /**
     * Shared scratch matrix: each render path resets or overwrites it before use, and
     * renderLoading and renderFailure draw with whatever it last held.
     */
    private val tempMatrix = Matrix()
    private val drawable = DrawableFactory.create(sprite)
    /**
     * First is the enter gesture renderer and second the exit one; either may be null when that
     * phase has no gesture.
     */
    private var gestureRendererPair: Pair<IGestureRenderer?, IGestureRenderer?>
    private var enterGestureRenderer: IGestureRenderer? = null
    private var exitGestureRenderer: IGestureRenderer? = null

    private var enterTransform: BaseTransform? = null
    private var exitTransform: BaseTransform? = null
    private var stayTransform: BaseTransform? = null
    /**
     * Reused point that a HandDraw drawable fills with the current pen position before the gesture
     * is drawn.
     */
    private val handDrawPoint = PointF()

    /**
     * Extra alpha factor in the range 0 to 255, multiplied into the drawable alpha; 255 leaves the
     * sprite's own opacity unchanged.
     */
    var globalAlphaValue = 255
    private val mLoadingPaint = Paint()
    private val mLoadingRectF = RectF()
    private var mIsLoadingAnimation = false
    /**
     * Guard that stops tryLoadResource from running again while a call is still in progress.
     */
    var mIsTryLoading = false
    /**
     * Fades the loading rectangle's alpha from its initial paint value down to 0 once the material
     * is ready.
     */
    private val mFinishAnimation: ValueAnimator
    val TAG = javaClass.simpleName

    init {
        info = RenderInfo(sprite, drawable)
        resolution = SceneEntitySetMgr.mTemplateModel.resolution
        MaterialResCacheMgr.setLoadingPaint(sprite, mLoadingPaint)
        // The start value is read after setLoadingPaint, so the fade begins from the alpha that
        // call set.
        mFinishAnimation = ValueAnimator.ofInt(mLoadingPaint.alpha, 0)
        mLoadingRectF.set(0F, 0F, sprite.outward.width, sprite.outward.height)
        gestureRendererPair = GestureRendererFactory.createGestureRenderer(sprite)
        enterGestureRenderer = gestureRendererPair.first
        exitGestureRenderer = gestureRendererPair.second
        updateInfo()
    }

    /**
     * Preloads the first frame in static mode, at progress 0 and not as part of a seek.
     */
    fun preLoad(): Completable {
        return preLoad(0F, true, false)
    }

    fun preLoad(progress: Float, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        drawable.staticMode = staticMode
        // The material load is attempted first so that preLoad below has a resource to work on.
        drawable.tryLoadMaterialResource()
        return drawable.preLoad(progress, isFromSeek)
    }

    fun preLoad(sceneTime: Int, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        // Only the drawable progress of the computed phase is used, so a time outside the sprite's
        // range preloads whatever drawable progress the None item carries.
        return preLoad(calProgressAndRenderType(sceneTime).drawableProgress, staticMode, isFromSeek)
    }

    private fun decodeFrame(progress: Float,
                            staticMode: Boolean = false,
                            isFromSeek: Boolean = false) {
        drawable.staticMode = staticMode
        drawable.tryLoadMaterialResource()
        drawable.decodeFrame(progress, isFromSeek)
    }

    fun decodeFrame(sceneTime: Int,
                    staticMode: Boolean = false,
                    isFromSeek: Boolean = false) {
        decodeFrame(calProgressAndRenderType(sceneTime).drawableProgress, staticMode, isFromSeek)
    }

    fun getFrame(sceneTime: Int,
                 staticMode: Boolean = false,
                 isFromSeek: Boolean = false) {
        drawable.staticMode = staticMode
        drawable.tryLoadMaterialResource()
        val renderItem = calProgressAndRenderType(sceneTime)
        drawable.getFrame(renderItem.drawableProgress, isFromSeek)
    }

    fun startDecode(sceneTime: Int,
                    staticMode: Boolean = false,
                    isFromSeek: Boolean = false) {
        drawable.staticMode = staticMode
        drawable.tryLoadMaterialResource()
        val renderItem = calProgressAndRenderType(sceneTime)
        drawable.startDecode(renderItem.drawableProgress, isFromSeek)
    }

    /**
     * Maps a scene time to a phase and progress, with enter checked before exit and stay last.
     * Example: start 1000, end 5000, enter 500, exit 800. Time 1200 gives Enter at 200/500 = 0.4;
     * time 4500 gives Exit, since 4500 + 800 >= 5000, at (4500 + 800 − 5000)/800 = 0.375; time
     * 3000 falls through to Stay.
     */
    private fun calProgressAndRenderType(sceneTime: Int): RenderItem {
        val startTime = info.startTime
        val endTime = info.endTime
        return when {
            // Outside the start..end range nothing is drawn; both ends are inclusive.
            startTime > sceneTime || endTime < sceneTime -> RenderItem(RenderType.None, 0F)
            // With an enter duration of 0 this branch is never taken, so no division by zero can
            // happen here.
            sceneTime - info.startTime < info.enterDuration -> {
                val progress = (sceneTime - info.startTime) * 1F / info.enterDuration
                RenderItem(RenderType.Enter, progress)
            }
            // The exit branch is guarded against a zero exit duration, which would otherwise
            // divide by zero.
            info.exitDuration != 0 && info.exitDuration + sceneTime >= info.endTime -> {
                val progress = (sceneTime + info.exitDuration - info.endTime) * 1F / info.exitDuration
                RenderItem(RenderType.Exit, progress)
            }
            info.stayDuration != 0 -> {
                var progress = 1f
                val attachAnim = info.sprite.stayEffect.attachAnim
                if (!attachAnim.isNullOrEmpty()) {
                    // Only the first attached animation is parsed, and it is parsed again on every
                    // call.
                    val stayAnim = Gson().fromJson<StayAnim>(attachAnim[0].data, StayAnim::class.java)
                    // Time elapsed since the stay phase began, after the enter duration.
                    val time = sceneTime - info.startTime - info.enterDuration
                    if (stayAnim.loop) {
                        // A looping stay animation wraps: with a stay duration of 1000 and 1500 ms
                        // into the stay, progress is 1500 % 1000 / 1000 = 0.5.
                        progress = time * 1.0f % info.stayDuration / info.stayDuration
                    } else {
                        // A non-looping stay animation is reset to 0 once its duration times its
                        // repeat count has passed; before that it wraps like the loop case.
                        progress = if (time >= transformDurationToLong(stayAnim) * stayAnim.count) 0f
                        else (time * 1.0f % info.stayDuration / info.stayDuration)
                    }
                } else {
                    val animationGraphs = info.sprite.stayEffect.animationGraphs
                    if (!animationGraphs.isNullOrEmpty()) {
                        val time = sceneTime - info.startTime - info.enterDuration
                        // Graph-based stay effects advance only while within the first graph's
                        // duration; after that, progress keeps its initial value of 1.
                        if (time < transformDurationToLong(animationGraphs[0])) {
                            progress = time * 1.0f / info.stayDuration
                        }
                    } else {
                        // No stay effect at all leaves the stay progress at 0.
                        progress = 0f
                    }
                }
                val drawableProgress = info.getDrawableProgress(sceneTime, info.drawable)
                RenderItem(RenderType.Stay, progress, drawableProgress)
            }
            else -> {
                val drawableProgress = info.getDrawableProgress(sceneTime, info.drawable)
                // A sprite with no stay duration still draws in the stay pose at progress 0, while
                // its drawable keeps advancing with the scene time.
                RenderItem(RenderType.Stay, 0F, drawableProgress)
            }
        }
    }

    /**
     * The matrix argument is not read; the sprite's own local matrix is used inside the render
     * call below.
     */
    fun render(sceneTime: Int, canvas: Canvas, matrix: Matrix? = null) {
        val renderItem = calProgressAndRenderType(sceneTime)
        render(renderItem.progress, renderItem.drawableProgress, renderItem.renderType, canvas)
    }

    fun render(progress: Float, drawableProgress: Float, renderType: RenderType, canvas: Canvas) {
        // tempMatrix is seeded with the sprite's resting matrix, so every later step starts from
        // it and no state from the previous frame carries over.
        tempMatrix.reset()
        tempMatrix.set(sprite.localData.matrix)
        JalvetecLogger.d("render 元素" + sprite.url + " 绘制状态" + drawable.renderStatus)
        when (drawable.renderStatus) {
            // While Animating, the content is drawn and the fading loading rectangle is laid over
            // it, which gives a cross-fade from placeholder to material.
            SpriteRenderStatus.Animating, SpriteRenderStatus.Drawing -> {
                innerRender(progress, drawableProgress, renderType, canvas)
                if (drawable.renderStatus == SpriteRenderStatus.Animating) {
                    renderLoading(canvas)
                }
            }
            SpriteRenderStatus.Downloading, SpriteRenderStatus.Init -> renderLoading(canvas)
            SpriteRenderStatus.Failure -> renderFailure(canvas)
            SpriteRenderStatus.None -> {}
        }

    }


    /**
     * Builds the final matrix, alpha and rotation for the phase, then draws. With no transform for
     * the phase, the resting matrix, sprite rotation and full alpha 255 are used.
     */
    private fun innerRender(progress: Float,
                            drawableProgress: Float,
                            renderType: RenderType,
                            canvas: Canvas) {
        var ratate = sprite.localData.rotate
        var outPutDrawableProgress = drawableProgress
        var alpha = 255
        when (renderType) {
            RenderType.Enter -> {
                enterTransform?.let {
                    // The enter transform runs from its own original matrix, not from tempMatrix.
                    it.transform(progress, it.originalMatrix)
                    tempMatrix.set(it.tempMatrix)
                    alpha = it.alpha
                    ratate = it.rotate
                    if (it is NormalTransform){
                        // A NormalTransform drives the drawable with the transform progress
                        // instead of the drawable's own progress.
                        outPutDrawableProgress = progress
                    }
                }
                render(ratate, outPutDrawableProgress, alpha, canvas, renderType)
            }
            RenderType.Exit -> {
                // The exit pose is built by chaining: the finished enter (1F), then the finished
                // stay (1F), then the exit at its progress, so the exit starts from where the
                // earlier phases left the sprite.
                enterTransform?.let {
                    it.transform(1F, it.originalMatrix)
                    tempMatrix.set(it.tempMatrix)
                }
                stayTransform?.let {
                    it.transform(1F, tempMatrix)
                    tempMatrix.set(it.tempMatrix)
                }
                exitTransform?.let {
                    it.transform(progress, tempMatrix)
                    tempMatrix.set(it.tempMatrix)
                    alpha = it.alpha
                    ratate = it.rotate
                    if (it is NormalTransform){
                        outPutDrawableProgress = progress
                    }
                }
                render(ratate, outPutDrawableProgress, alpha, canvas, renderType)
            }
            RenderType.Stay -> {
                //原始的坐标信息
                enterTransform?.let {
                    it.transform(1F, it.originalMatrix)
                    tempMatrix.set(it.tempMatrix)
                }
                stayTransform?.let {
                    it.transform(progress, tempMatrix)
                    tempMatrix.set(it.tempMatrix)
                    // The stay transform's alpha and rotation replace the defaults, while the
                    // drawable progress comes from calProgressAndRenderType unchanged.
                    alpha = it.alpha
                    ratate = it.rotate
                }
                render(ratate, outPutDrawableProgress, alpha, canvas, renderType)
            }
            RenderType.Self -> {
                // Self phase ignores every transform and draws at the resting matrix with full
                // alpha.
                tempMatrix.set(sprite.localData.matrix)
                render(ratate, outPutDrawableProgress, 255, canvas, renderType)
            }
            else -> {}
        }
    }

    private fun renderLoading(canvas: Canvas) {
        canvas.save()
        canvas.concat(tempMatrix)
        // The placeholder covers the sprite's outward width and height in sprite-local space, with
        // corners of radius 15.
        canvas.drawRoundRect(mLoadingRectF, 15F, 15F, mLoadingPaint)
        canvas.restore()
    }

    private fun renderFailure(canvas: Canvas) {
        // The shared loading paint is set to opaque red here, and that color stays on the paint
        // for later loading draws.
        mLoadingPaint.alpha = 255
        mLoadingPaint.color = Color.RED
        canvas.save()
        canvas.concat(tempMatrix)
        canvas.drawRoundRect(mLoadingRectF, 15F, 15F, mLoadingPaint)
        canvas.restore()
    }

    /**
     * Flip is applied before the delete scale, and both are post-applied to tempMatrix around the
     * sprite's center as mapped through the matrix.
     */
    private fun render(ratate: Float, drawableProgress: Float, alpha: Int, canvas: Canvas, renderType: RenderType) {
        handleFlip(ratate)
        handleScale()
        renderDrawable(drawableProgress, tempMatrix, alpha, canvas, renderType)
    }

    /**
     * Draws the sprite at a matrix given by the caller, as a preview, with full alpha. The stay
     * transform is used only to get the rotation needed for a correct flip; its matrix is not
     * applied.
     */
    fun renderDrawable(drawableProgress: Float,
                       progress: Float,
                       canvas: Canvas,
                       matrix: Matrix,
                       renderType: RenderType = RenderType.Stay) {
        if (drawable is VideoDrawable) {
            // A video sprite draws its image track during enter and its video track otherwise.
            drawable.drawType = if (renderType == RenderType.Enter) { //入场渲染图片track
                VideoDrawable.DrawType.Image
            } else {
                VideoDrawable.DrawType.Video
            }
        }

        tempMatrix.reset()
        tempMatrix.set(matrix)
        var ratate = sprite.localData.rotate

        stayTransform?.let {
            it.transform(progress)
            ratate = it.rotate
        }

        handleFlip(ratate)

        // handleScale checks the same flag itself, so this check only skips the call.
        if (sprite.localData.isDelete){
          handleScale()
        }

        //通过调整矩阵，实现绘制的预览效果
        renderDrawable(drawableProgress, tempMatrix, 255, canvas, renderType)
    }

    /**
     * Draws the drawable with the given matrix concatenated onto the canvas. Two saves are made:
     * the inner one bounds the clip of a ClipTransform, and the outer one is restored in both
     * branches at the end, so every call leaves the canvas save count as it found it.
     */
    fun renderDrawable(drawableProgress: Float, matrix: Matrix, alpha: Int, canvas: Canvas, renderType: RenderType) {
        canvas.save()
        canvas.concat(matrix)
        drawable.progress = drawableProgress
        // Combines the three alpha sources: with opacity 0.5, alpha 255 and globalAlphaValue 255
        // this is 0.5 × 255 × 255 / 255 = 127.5, truncated to 127.
        drawable.alpha = (sprite.outward.opacity * alpha * globalAlphaValue / 255).toInt()
        canvas.save()
        if (renderType == RenderType.Enter) {
            enterTransform?.let {
                if (it is ClipTransform) {
                    canvas.clipRect(it.clipRect)
                }
            }
        }
        if (renderType == RenderType.Exit) {
            exitTransform?.let {
                if (it is ClipTransform) {
                    canvas.clipRect(it.clipRect)
                }
            }
        }
        drawable.draw(renderType, canvas)
        // The clip is released here, so the delete overlay below is drawn in sprite space but
        // without the clip.
        canvas.restore()
        if (sprite.localData.isDelete) {
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = Color.parseColor("#99ffffff")

            // The overlay covers the sprite's viewbox in sprite-local coordinates, under the
            // concatenated matrix.
            canvas.drawRect(sprite.localData.viewbox, paint)
        }
        var currentGestureRenderer: IGestureRenderer? = null
        if (renderType == RenderType.Enter && isGestureType(renderType)) {
            currentGestureRenderer = enterGestureRenderer
        } else if (renderType == RenderType.Exit && isGestureType(renderType)) {
            currentGestureRenderer = exitGestureRenderer
        }

        // The gesture is drawn only for a HandDraw drawable, only during enter or exit, and only
        // when that phase has a gesture renderer.
        if (drawable is SpriteRenderer.HandDraw    //需要绘制手势
                && renderType != RenderType.Stay    //只有入场或出场时才绘制手势
                && currentGestureRenderer != null) {   //入场或出场有手势
            (drawable as HandDraw).updatePoint(
                    handDrawPoint)
            // The outer save is restored before the gesture is drawn, so the gesture is drawn in
            // canvas space and gets the matrix passed in to place itself.
            canvas.restore()
            currentGestureRenderer?.draw(canvas, handDrawPoint, matrix)
        } else {
            canvas.restore()
        }
    }

    /**
     * True when the phase's effect exists and is either one of the common gesture transition types
     * or a write animation on a text, image, photo frame, GIF or video sprite.
     */
    private fun isGestureType(renderType: RenderType): Boolean {
        val transformEffect = if (renderType == RenderType.Enter)
            sprite.enterEffect
        else sprite.exitEffect
        return transformEffect != null && (
                // 包含有手势的转场 且在需要添加手势的SpriteRenderer中渲染
                TransformFactory.commonTransformType.contains(transformEffect.type) ||
                        // 文字手写动画
                        (sprite is TextSprite && transformEffect.type == ValueOf.ElementsAniType.write) ||
                        // 图片写入动画
                        (sprite is ImageSprite && transformEffect.type == ValueOf.ElementsAniType.write) ||
                        // 相框写入动画
                        (sprite is PhotoFrameSprite && transformEffect.type == ValueOf.ElementsAniType.write) ||
                        // GIF写入动画
                        (sprite is GifSprite && transformEffect.type == ValueOf.ElementsAniType.write) ||
                        // 视频写入动画
                        (sprite is VideoSprite && transformEffect.type == ValueOf.ElementsAniType.write)
                )
    }

    /**
     * Mirrors the sprite along its own axis instead of the screen axis: the rotation is undone
     * around the mapped center, the matrix is mirrored horizontally, then the rotation is applied
     * again.
     */
    private fun handleFlip(ratate: Float) {
        if (sprite.outward.isFlipped) {
            val pointByMatrix = MatrixUtils.getPointByMatrix(tempMatrix, sprite.localData.viewbox.width() / 2,
                    sprite.localData.viewbox.height() / 2)
            tempMatrix.postRotate(-ratate, pointByMatrix.x, pointByMatrix.y)
            tempMatrix.postScale(-1F, 1F, pointByMatrix.x, pointByMatrix.y)
            tempMatrix.postRotate(ratate, pointByMatrix.x, pointByMatrix.y)
        }
    }

    /**
     * Sprites marked for deletion are scaled by their ratio around their mapped center.
     */
    private fun handleScale() {
        if (sprite.localData.isDelete) {
            val pointByMatrix = MatrixUtils.getPointByMatrix(tempMatrix, sprite.localData.viewbox.width() / 2,
                    sprite.localData.viewbox.height() / 2)
            tempMatrix.postScale(sprite.localData.ratio, sprite.localData.ratio, pointByMatrix.x, pointByMatrix.y)
        }
    }

    /**
     * Rebuilds everything derived from the sprite: timing, gesture renderers and all three
     * transforms. Transforms are cleared first, so an effect that was removed leaves no stale
     * transform behind.
     */
    fun updateInfo() {
        println("updateInfo")
        if (drawable is TextDrawable) {
            drawable.updateInfo(true)
        }
        info = RenderInfo(sprite, drawable)
        gestureRendererPair = GestureRendererFactory.createGestureRenderer(sprite)
        enterGestureRenderer = gestureRendererPair.first
        exitGestureRenderer = gestureRendererPair.second
        exitTransform = null
        enterTransform = null
        sprite.enterEffect?.let {
            enterTransform = TransformFactory.providerTransform(it.type, it, sprite, resolution, RenderType.Enter)
        }
        stayTransform = null
        getAttachAnim(sprite.stayEffect)?.let {
            stayTransform = TransformFactory.providerTransform(it.type, sprite.stayEffect, sprite, resolution, RenderType.Stay)
        }
        val animationGraphs = sprite.stayEffect.animationGraphs
        if (!animationGraphs.isNullOrEmpty()) {
            val graphs = animationGraphs[0]
            // When animation graphs are present, their transform replaces any stay transform built
            // from the attached animation.
            stayTransform = TransformFactory.providerTransform(graphs.type, sprite.stayEffect, sprite, resolution, RenderType.Stay)
        }

        sprite.exitEffect?.let {
            exitTransform = TransformFactory.providerTransform(it.type, it, sprite, resolution, RenderType.Exit)
        }
    }

    fun release() {
        // Only video, GIF and SVG photo frame drawables are released; any other drawable type is
        // left as it is.
        when {
            drawable is VideoDrawable -> {
                drawable.release()
            }
            drawable is GifDrawable -> {
                drawable.release()
            }
            drawable is SvgPhotoFrameDrawable -> {
                drawable.release()
            }
        }
    }

    fun getAnimator(renderType: RenderType): BaseAnimator {
        return AnimatorFactory.createAnimator(info, renderType)
    }

    /**
     * 根据素材资源状态尝试加载或切换动画
     */
    fun tryLoadResource(callback: () -> Unit, animationCallback: () -> Unit) {
        // A call made while another is still running (for example from callback) does nothing.
        if (!mIsTryLoading) {
            mIsTryLoading = true
            if (drawable.renderStatus != SpriteRenderStatus.Drawing) {
                drawable.tryLoadMaterialResource()
                // The fade starts only on the change into Drawing during this call; a drawable
                // that was already Drawing gets no animation.
                if (drawable.renderStatus == SpriteRenderStatus.Drawing) {
                    startLoadAnimation(animationCallback)
                }
            }
            // The callback runs once on every call that is not skipped by the guard, whether or
            // not loading succeeded.
            callback()
            mIsTryLoading = false
        }
    }

    /**
     * 素材资源加载完成动画
     */
    private fun startLoadAnimation(callback: () -> Unit) {
        // mIsLoadingAnimation is never cleared in this class, so the fade and its listeners are
        // set up at most once per renderer.
        if (mIsLoadingAnimation) return
        mIsLoadingAnimation = true
        // The Animating status makes render draw the content with the fading placeholder on top.
        drawable.renderStatus = SpriteRenderStatus.Animating
        mFinishAnimation.duration = 500
        mFinishAnimation.interpolator = AccelerateInterpolator()
        mFinishAnimation.addUpdateListener {
            // Each animation frame lowers the placeholder's alpha and asks the caller to redraw
            // through callback.
            mLoadingPaint.alpha = it.animatedValue as Int
            callback()
        }
        mFinishAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            // Ending and cancelling both leave the drawable in Drawing, so the placeholder stops
            // being drawn either way.
            override fun onAnimationEnd(animation: Animator) {
                drawable.renderStatus = SpriteRenderStatus.Drawing
                callback()
            }

            override fun onAnimationCancel(animation: Animator) {
                drawable.renderStatus = SpriteRenderStatus.Drawing
                callback()
            }

            override fun onAnimationStart(animation: Animator) {}
        })
        mFinishAnimation.start()
    }

    fun notifySourceChange() {
        drawable.onSourceChange()
    }

    fun getMaterialResourceUrl(): String {
        return drawable.getMaterialResourceUrl()
    }

    fun getMaterialRenderStatus(): SpriteRenderStatus {
        return drawable.renderStatus
    }

    fun setMaterialRenderStatus(status: SpriteRenderStatus) {
        drawable.renderStatus = status
    }

    /**
     * Implemented by drawables that can report a current pen position, which the gesture renderer
     * uses to place the hand.
     */
    interface HandDraw {
        fun updatePoint(point: PointF)
    }

}
