/*
 * Draws one illustrated scene onto a canvas, fitted into a view box. prepare builds the view-box
 * matrix from the scene bounds, then brings the ornament and content renderer lists in step with
 * the scene's visuals and elements, reusing matching renderers and releasing ones no longer
 * present. tryLoadContent then starts each renderer's load, matrix and enter animation, and render
 * draws ornaments and then content under the view-box and zoom matrices. Touch checks map screen
 * points through the view-box scale and test content renderers from last to first; a double tap
 * animates the zoom matrix. setStaticModel is read during prepare and tryLoadContent, so it must
 * be set before them.
 */
package com.jalvetec.laihuabase.illustrate.scene

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.animation.AccelerateDecelerateInterpolator

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.illustrate.base.BaseContentRender
import com.jalvetec.laihuabase.illustrate.base.BaseOrnamentRender
import com.jalvetec.laihuabase.illustrate.content.GifContentRender
import com.jalvetec.laihuabase.illustrate.content.ImageContentRender
import com.jalvetec.laihuabase.illustrate.content.TextContentRender
import com.jalvetec.laihuabase.illustrate.content.VideoContentRender
import com.jalvetec.laihuabase.illustrate.ornament.GifOrnamentRender
import com.jalvetec.laihuabase.illustrate.ornament.ImageOrnamentRender
import com.jalvetec.laihuabase.model.illustrate.IllustrateElements
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.model.illustrate.IllustrateStepVisuals
import com.jalvetec.laihuabase.utils.calcMatrixDifference
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 每个场景的渲染器
 */
class IllustrateSceneRender(val context: Context, var scene: IllustrateScene) {

    /**
     * When true, calcMatrix leaves out the centering translations and tryLoadContent puts every
     * renderer into static mode.
     */
    private var mIsStatic = false
    private val mViewBox = RectF()
    /**
     * Maps scene space to view-box space; rebuilt by calcMatrix and copied into
     * scene.localJudgeBean.matrix.
     */
    private val mViewBoxMatrix = Matrix()
    /**
     * Extra zoom concatenated after the view-box matrix; it starts as identity and only the
     * double-tap animation changes it.
     */
    private val mScaleMatrix = Matrix()

    /**
     * CopyOnWriteArrayList iterates a snapshot, so loops here keep working while renderers are
     * added or removed.
     */
    private val mContentRender = CopyOnWriteArrayList<BaseContentRender>()
    private val mOrnamentRender = CopyOnWriteArrayList<BaseOrnamentRender>()

    private val mDebugPaint = Paint().apply {
        color = Color.GREEN
        strokeWidth = ViewUtils.dip2pxReal(2f)
        style = Paint.Style.STROKE
    }

    /**
     * Scratch buffer reused by getRealXY so reading matrix values allocates nothing.
     */
    private val mMatrixValues = FloatArray(9)

    /**
     * The view box is stored before setContent runs, because each new content renderer is handed
     * mViewBox.
     */
    fun prepare(viewBox: RectF) {
        mViewBox.set(viewBox)
        calcMatrix()
        setOrnament(scene)
        setContent(scene)
    }

    private fun calcMatrix() {
        mViewBoxMatrix.reset()
        val bounds = scene.slots.bounds.viewBox
        // Uniform fit scale, the smaller of the two ratios, so the whole bounds fit; a 1080x1920
        // view box and 540x1200 bounds give min(2.0, 1.6) = 1.6.
        val minScale = Math.min(mViewBox.width() / bounds.width(), mViewBox.height() / bounds.height())
        val judgePoint = scene.localJudgeBean.point
        // Pre-operations act on points before the earlier ones, so a point is moved from the
        // bounds center to the judge point, then rotated, then scaled by the transform and finally
        // by the fit scale.
        mViewBoxMatrix.preScale(minScale, minScale)
        mViewBoxMatrix.preScale(scene.slots.transform.scale, scene.slots.transform.scale)
        mViewBoxMatrix.preRotate(scene.slots.transform.rotate)
        if (!mIsStatic) {
            mViewBoxMatrix.preTranslate(judgePoint.x, judgePoint.y)
            mViewBoxMatrix.preTranslate(-bounds.centerX(), -bounds.centerY())
        }
        JalvetecLogger.d("场景位置,index ${scene.index} cx  ${judgePoint.x},${judgePoint.y} - $mViewBoxMatrix")
        // Keeps the scene's judge bean holding the same placement that render draws with.
        scene.localJudgeBean.matrix.set(mViewBoxMatrix)
    }

    /**
     * Content renderers are matched by element type only; any renderer whose type no element has
     * is removed and released, after the scan so the list is not changed mid-loop.
     */
    private fun removeUnusedContentRender(scene: IllustrateScene) {
        val willRemoveAware = mutableListOf<BaseContentRender>()
        mContentRender.forEach { aware ->
            val isRemove = scene.elements.none {
                it.type == aware.elements.type
            }
            if (isRemove) {
                willRemoveAware.add(aware)
            }
        }
        willRemoveAware.forEach {
            mContentRender.remove(it)
            it.release()
        }
        willRemoveAware.clear()
    }

    /**
     * One renderer per type: elements [image, text, image] give two renderers, and the image
     * renderer ends up holding the third element, since a later match replaces its elements.
     */
    private fun setContent(scene: IllustrateScene) {
        scene.elements.forEach { elements ->
            val hasRender = mContentRender.firstOrNull {
                it.elements.type == elements.type
            }
            if (hasRender != null) {
                hasRender.elements = elements
            } else {
                val render = getContentRender(elements.type, scene, elements)
                if (render != null) {
                    render.setViewBox(mViewBox)
                    mContentRender.add(render)
                } else {
                    // Unsupported types are logged and skipped, so that element is not drawn.
                    JalvetecLogger.e("不支持的类型${elements.type}")
                }
            }
        }
        // Pruning comes after creation so renderers reused or added above are kept.
        removeUnusedContentRender(scene)
        JalvetecLogger.d("当前场景${scene.index} - 内容数量${mContentRender.size}")

    }

    /**
     * Only the video renderer needs the context; unknown types give null.
     */
    private fun getContentRender(type: String, scene: IllustrateScene, model: IllustrateElements): BaseContentRender? {
        return when (type) {
            "image" -> ImageContentRender(scene, model)
            "text" -> TextContentRender(scene, model)
            "gif" -> GifContentRender(scene, model)
            "video" -> VideoContentRender(context,scene, model)
            else -> null
        }
    }

    /**
     * Ornaments are matched with isEqual on the visuals rather than by type, so several ornaments
     * of one asset type can coexist.
     */
    private fun removeUnusedOrnamentRender(scene: IllustrateScene) {
        val willRemoveAware = mutableListOf<BaseOrnamentRender>()
        mOrnamentRender.forEach { aware ->
            val isRemove = scene.visuals.none {
                it.isEqual(aware.elements)
            }
            if (isRemove) {
                willRemoveAware.add(aware)
            }
        }
        willRemoveAware.forEach {
            mOrnamentRender.remove(it)
            it.release()
        }
        willRemoveAware.clear()
    }

    private fun setOrnament(scene: IllustrateScene) {
        scene.visuals.toList().forEach {
            val hasRender = mOrnamentRender.firstOrNull { ur ->
                it.isEqual(ur.elements)
            }
            if (hasRender != null) {
                hasRender.elements = it
            } else {
                // Unlike content renderers, ornament renderers receive no view box.
                val render = getOrnamentRender(it.assetType, scene, it)
                if (render != null) {
                    mOrnamentRender.add(render)
                } else {
                    JalvetecLogger.e("不支持的类型${it.assetType}")
                }
            }
        }
        removeUnusedOrnamentRender(scene)
        JalvetecLogger.d("当前场景${scene.index} - 装饰物数量${mOrnamentRender.size}")
    }

    private fun getOrnamentRender(type: String, scene: IllustrateScene, visuals: IllustrateStepVisuals): BaseOrnamentRender? {
        return when (type) {
            "image" -> {
                // 图片地址以 gif 结尾时按动图渲染
                if (visuals.assetUrl.endsWith("gif", true)) {
                    GifOrnamentRender(scene.index,visuals)
                } else {
                    ImageOrnamentRender( visuals)
                }
            }
            "gif" -> GifOrnamentRender(scene.index, visuals)
            else -> null
        }
    }

    fun tryLoadContent(): Completable {
        // The renderers' own load completables are subscribed with no callbacks, so their results
        // and errors never reach this completable; it completes after the loops. Ornaments are
        // started before content.
        return Completable.create { emitter ->
            mOrnamentRender.forEach {
                loadOrnament(it)
                // The static flag is passed only after the load, matrix and enter animation have
                // been started.
                it.setStaticModel(mIsStatic)
                if (mIsStatic) it.loadStaticModel()
            }
            mContentRender.forEach {
                loadContent(it)
                it.setStaticModel(mIsStatic)
                if (mIsStatic) it.loadStaticModel()
            }
            emitter.onComplete()
        }
    }

    private fun loadContent(render: BaseContentRender) {
        // calcMatrix and the enter animation run straight after subscribing, without waiting for a
        // result.
        render.tryLoadContent().subscribe()
        render.calcMatrix()
        render.showEnterAni()

    }

    private fun loadOrnament(render: BaseOrnamentRender) {
        render.tryLoadContent().subscribe()
        render.calcMatrix()
        render.showEnterAni()
    }

    fun render(canvas: Canvas) {
        // save and restore keep both concatenated matrices off the caller's canvas; ornaments are
        // drawn first so content paints over them.
        canvas.save()
        canvas.concat(mViewBoxMatrix)
        canvas.concat(mScaleMatrix)
        mOrnamentRender.forEach {
            it.render(canvas)
        }
        mContentRender.forEach {
            it.render(canvas)
        }
        canvas.restore()
    }

    /**
     * Renderers are disabled and released but stay in the lists, so the instance holds them
     * afterwards.
     */
    fun release() {
        mContentRender.forEach {
            it.setRenderEnable(false)
            it.release()
        }
        mOrnamentRender.forEach {
            it.setRenderEnable(false)
            it.release()
        }
    }

    fun setStaticModel(isStatic: Boolean) {
        this.mIsStatic = isStatic
    }
    
    /**
     * video
     */
    fun setVideoVolume(volume: Float) {
        mContentRender.forEach {
            if (it is VideoContentRender) {
                it.setVolume(volume)
            }
        }
    }
    
    fun getVideoIsPlaying(): Boolean? {
	    // Returns the state of the first video renderer found, or null when the scene has no video
	    // content.
	    mContentRender.forEach {
		    if (it is VideoContentRender) {
			    return it.isPlaying()
		    }
	    }
	    return null
    }
    
    
    fun handleVideo(isPause: Boolean) {
        mContentRender.forEach {
            if (it is VideoContentRender) {
                // false calls togglePlay, which toggles rather than forcing playback.
                if (isPause) {
                    it.pause()
                } else {
                    it.togglePlay()
                }
            }
        }
    }
    
    /**
     * gif
     */
    fun handleGif(isPause: Boolean) {
        // Covers both gif content and gif ornaments, including image ornaments whose URL ends in
        // gif.
        mContentRender.forEach {
            if (it is GifContentRender) {
                if (isPause) {
                    it.pause()
                } else {
                    it.resume()
                }
            }
        }
        mOrnamentRender.forEach {
            if (it is GifOrnamentRender) {
                if (isPause) {
                    it.pause()
                } else {
                    it.resume()
                }
            }
        }
    }
    
    /**
     * Only the scale entries of the view-box matrix are divided out; translation and the zoom
     * matrix are not undone, and under rotation these entries hold scale times cosine. With scale
     * 2, (100, 40) maps to (50, 20).
     */
    private fun getRealXY(x: Float, y: Float): PointF {
        mViewBoxMatrix.getValues(mMatrixValues)
        val cunrentScaleX = mMatrixValues[Matrix.MSCALE_X]
        val cunrentScaleY = mMatrixValues[Matrix.MSCALE_Y]
        val realX = x / cunrentScaleX
        val realY = y / cunrentScaleY
        return PointF(realX, realY)
    }

    fun isUnderView(x: Float, y: Float): Boolean {
        val real = getRealXY(x, y)
        // Walks from last to first so the renderer drawn on top is tested first; any fit-XY
        // renderer counts as a hit wherever the point lies.
        for (i in mContentRender.size - 1 downTo 0) {
            if (mContentRender[i].isFitXY) {
                return true
            }
            if (mContentRender[i].isUnderView(real.x, real.y)) {
                return true
            }
        }
        return false
    }

    fun isSingleTap(x: Float, y: Float): Boolean {
        val real = getRealXY(x, y)
        val fitXYRender = mContentRender.firstOrNull {
            it.isFitXY
        }
        // A fit-XY renderer decides alone and gets the raw, unscaled point.
        if (fitXYRender != null) {
            return fitXYRender.isSingleTap(x,y)
        }
        for (i in mContentRender.size - 1 downTo 0) {
            if (mContentRender[i].isSingleTap(real.x, real.y)) {
                return true
            }
        }
        return false
    }

    fun isDoubleTap(x: Float, y: Float): Boolean {
        val real = getRealXY(x, y)
        val fitXYRender = mContentRender.firstOrNull {
            it.isFitXY
        }
        // A fit-XY renderer toggles its mode and the result is always true, whatever the point.
        if (fitXYRender != null) {
            fitXYRender.toggleFitXY()
            val cunrentScaleX = FloatArray(9)
            mViewBoxMatrix.getValues(cunrentScaleX)
            // Index 0 is MSCALE_X, the current view-box scale, which the renderer uses to build
            // the target zoom.
            val matrix = fitXYRender.calcScaleMatrix(cunrentScaleX[0])
            // The copy fixes the start value, since the animation overwrites mScaleMatrix on each
            // frame.
            startScaleAni(Matrix(mScaleMatrix), matrix)
            return true
        }
        // Otherwise the topmost content renderer that reports a double tap sets the zoom target.
        for (i in mContentRender.size - 1 downTo 0) {
            val render = mContentRender[i]
            if (render.isDoubleTap(real.x, real.y)) {
                val cunrentScaleX = FloatArray(9)
                mViewBoxMatrix.getValues(cunrentScaleX)
                val matrix = render.calcScaleMatrix(cunrentScaleX[0])
                startScaleAni(Matrix(mScaleMatrix), matrix)
                return true
            }
        }
        return false
    }

    /**
     * Interpolates from start to end over 300 ms with ease-in-out; each frame writes mScaleMatrix,
     * which render applies on the next draw.
     */
    private fun startScaleAni(startMx: Matrix, endMatrix: Matrix) {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener {
            val value = it.animatedValue as Float
            val matrix = calcMatrixDifference(startMx, endMatrix, value)
            mScaleMatrix.set(matrix)
        }
        animator.duration = 300
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()
    }
}
