package com.jalvetec.laihuabase.creative.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr

/**
 * Holds the material layout, which draws in template pixels, and shows it fitted into this view
 * (centred), times a zoom and pan of the user. childMatrix maps template pixels to this view.
 */
class MaterialScaleLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Template pixels -> fitted, centred in the view (no user zoom). */
    private val fitMatrix = Matrix()
    /** The user's zoom and pan, applied after the fit. */
    private val userMatrix = Matrix()
    private val childMatrix = Matrix()
    private val invertMatrix = Matrix()
    private val vertexs = FloatArray(8)
    private val tempMatrix = Matrix()
    private var fitHeight = -1

    init {
        setWillNotDraw(false)
        clipChildren = true
    }

    private fun templateWidth(): Float =
        if (SceneEntitySetMgr.isInitlization()) SceneEntitySetMgr.mTemplateModel.resolution.width else 1280f

    private fun templateHeight(): Float =
        if (SceneEntitySetMgr.isInitlization()) SceneEntitySetMgr.mTemplateModel.resolution.height else 720f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        )
        val w = MeasureSpec.makeMeasureSpec(templateWidth().toInt(), MeasureSpec.EXACTLY)
        val h = MeasureSpec.makeMeasureSpec(templateHeight().toInt(), MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.layout(0, 0, child.measuredWidth, child.measuredHeight)
        }
        updateFitMatrix()
    }

    private fun updateFitMatrix() {
        val tw = templateWidth()
        val th = templateHeight()
        val vw = width.toFloat()
        val vh = (if (fitHeight > 0) fitHeight else height).toFloat()
        fitMatrix.reset()
        if (tw <= 0f || th <= 0f || vw <= 0f || vh <= 0f) return
        val scale = minOf(vw / tw, vh / th)
        fitMatrix.postScale(scale, scale)
        fitMatrix.postTranslate((vw - tw * scale) / 2f, (vh - th * scale) / 2f)
        updateChildMatrix()
    }

    private fun updateChildMatrix() {
        childMatrix.set(fitMatrix)
        childMatrix.postConcat(userMatrix)
        childMatrix.invert(invertMatrix)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        canvas.save()
        canvas.concat(childMatrix)
        val result = super.drawChild(canvas, child, drawingTime)
        canvas.restore()
        return result
    }

    /** Template pixels -> this view, zoom included. */
    fun getChildMatrix(): Matrix = Matrix(childMatrix)

    /** The matrix overlays of the same size as this view draw elements with. */
    fun getParentMatrix(): Matrix = Matrix(childMatrix)

    /** This view -> template pixels. */
    fun getInvertMatrix(): Matrix = Matrix(invertMatrix)

    /** Where the template shows without zoom. */
    fun getChildRect(): RectF {
        val rect = RectF(0f, 0f, templateWidth(), templateHeight())
        fitMatrix.mapRect(rect)
        return rect
    }

    /** Where the template shows now. */
    fun getBounds(): RectF {
        val rect = RectF(0f, 0f, templateWidth(), templateHeight())
        childMatrix.mapRect(rect)
        return rect
    }

    /** The user's zoom factor, 1 = fitted. */
    fun getScale(): Float {
        val values = FloatArray(9)
        userMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    fun postScale(sx: Float, sy: Float, px: Float, py: Float) {
        userMatrix.postScale(sx, sy, px, py)
        updateChildMatrix()
        invalidate()
    }

    fun postTranslate(dx: Float, dy: Float) {
        userMatrix.postTranslate(dx, dy)
        updateChildMatrix()
        invalidate()
    }

    /** After a pinch: zoomed out below the fit snaps back to it. */
    fun resetScaleAndTransCenter() {
        if (getScale() <= 1f) reset()
    }

    fun reset() {
        userMatrix.reset()
        updateChildMatrix()
        invalidate()
    }

    /** Fits the template into the top scaleHeight pixels (e.g. above a panel); <= 0 uses the whole view. */
    fun scaleScale(scaleHeight: Int) {
        fitHeight = scaleHeight
        userMatrix.reset()
        updateFitMatrix()
        invalidate()
    }

    /** Corners of rect (template pixels, placed by matrix) in this view: x0,y0 .. x3,y3. */
    fun transformVertexs(matrix: Matrix, rect: RectF): FloatArray {
        tempMatrix.set(matrix)
        tempMatrix.postConcat(childMatrix)
        MatrixUtils.getVertexPoints(vertexs, tempMatrix, rect)
        return vertexs
    }

    /** True when moving the zoomed template by offsetX would pull its left edge into view. */
    fun isLeftEdge(offsetX: Float): Boolean = getBounds().left + offsetX >= getChildRect().left

    /** True when moving the zoomed template by offsetX would pull its right edge into view. */
    fun isRightEdge(offsetX: Float): Boolean = getBounds().right + offsetX <= getChildRect().right
}
