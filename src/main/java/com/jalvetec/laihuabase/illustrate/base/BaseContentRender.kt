/*
 * Base for content renderers: it builds each element's local matrix by moving the element's
 * viewBox centre onto its transform translate before the shared base step. It hit-tests touch
 * points against that box after mapping it through the scale and element matrices. It also
 * computes horizontal and vertical slot offsets from the element's alignment and keeps them in
 * fields for subclasses.
 */
package com.jalvetec.laihuabase.illustrate.base

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.model.illustrate.IllustrateElements
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene

/**
 * 内容元素的渲染器基类，会受到创作端画布的缩放属性影响
 */
abstract class BaseContentRender(val scene: IllustrateScene, var elements: IllustrateElements) : BaseRender() {

    /**
     * Starts false and changes only through toggleFitXY, since the setter is private.
     */
    var isFitXY = false
        private set

    /**
     * These hold the last offsets from getAlignmentX and getAlignmentY and stay 0 until those are
     * called.
     */
    protected var mSlotsOffsetX = 0f
    protected var mSlotsOffsetY = 0f

    protected val mMatrix = Matrix()
    protected val mTouchMatrix = Matrix()
    protected val mTouchBox = RectF()
    protected val mSlotMatrix = Matrix()
    protected val mScaleMatrix = Matrix()

    protected var mCheckMatrix = Matrix()
    protected var mCheckRect = RectF()

    fun setViewBox(viewbox: RectF) = mViewBox.set(viewbox)

    protected val mViewBox = RectF()

    /**
     * Read from elements once on first access and then held, so assigning new elements later does
     * not change this box.
     */
    protected val mContentViewBox by lazy { elements.bounds.viewBox }

    protected val mViewBoxPaint: Paint by lazy {
        Paint().apply {
            color = Color.CYAN
            strokeWidth = ViewUtils.dip2pxReal(3f)
            style = Paint.Style.STROKE
        }
    }

    override fun calcMatrix() {
        // Reset first so repeated calls do not stack transforms. Each pre-translate acts on points
        // before the earlier ones, so a point is shifted by minus the viewBox centre and then by
        // the translate. For example, centre (50,50) with translate (200,100) maps to (200,100).
        mMatrix.reset()
        //元素位移
        mMatrix.preTranslate(elements.transform.translate.x, elements.transform.translate.y)
        //元素的旋转跟缩放（默认是等比缩放），都是基于元素viewBox的中心点进行计算
        mMatrix.preTranslate(-mContentViewBox.centerX(), -mContentViewBox.centerY())

        super.calcMatrix()
    }

    /**
     * 判断指定坐标是否点击在当前元素区域内
     * @param x 和 @param y 一般是手势触摸点坐标
     */
    open fun isUnderView(x: Float, y: Float, viewbox: RectF? = null): Boolean {
        // Points go through mMatrix first and mScaleMatrix after it. mapRect returns the
        // axis-aligned bounds of the mapped box, so a rotated element is tested against its
        // enclosing rectangle.
        mTouchMatrix.reset()
        mTouchMatrix.preConcat(mScaleMatrix)
        mTouchMatrix.preConcat(mMatrix)
        // A box passed by the caller replaces the element's own content viewBox as the tested
        // area.
        if (viewbox != null) {
            mTouchMatrix.mapRect(mTouchBox, viewbox)
        } else {
            mTouchMatrix.mapRect(mTouchBox, mContentViewBox)
        }
        return mTouchBox.contains(x, y)
    }

    fun toggleFitXY() {
        isFitXY = !isFitXY
    }

    protected fun drawViewBoxRect(canvas: Canvas, box: RectF? = null) {
    }

    /**
     * With vWidth 1080 and dstW 600, left gives 0, middle gives 240 and right gives 480. A null or
     * unrecognised value centres like middle, and a dstW wider than vWidth gives a negative
     * offset.
     */
    protected fun getAlignmentX(vWidth:Int, dstW:Float): Float {
        //按元素的水平对齐方式计算slots的水平偏移
        val alignmentX = when(elements.hAlignment) {
            "left" -> {
                0f
            }
            "middle" -> {
                //slots按窗口的中心线进行对齐显示
                (vWidth - dstW) / 2f
            }
            "right" -> {
                vWidth - dstW
            }
            else -> {
                //slots按窗口的中心线进行对齐显示
                (vWidth - dstW) / 2f
            }
        }
        mSlotsOffsetX = alignmentX
        return alignmentX
    }

    /**
     * 是否水平居中对齐
     */
    protected fun isAlignmentCenterX(): Boolean {
        // An unrecognised non-empty value returns false here even though getAlignmentX centres it.
        return elements.hAlignment.isNullOrEmpty() || elements.hAlignment == "middle"
    }

    /**
     * 是否垂直居中对齐
     */
    protected fun isAlignmentCenterY(): Boolean {
        return elements.vAlignment.isNullOrEmpty() || elements.vAlignment == "middle"
    }

    /**
     * This mirrors getAlignmentX for height: vHeight 1920 and dstH 1000 give 0 for top, 920 for
     * bottom and 460 for middle or any other value.
     */
    protected fun getAlignmentY(vHeight:Int, dstH:Float): Float {
        val alignmentY = when(elements.vAlignment) {
            "top" -> {
                0f
            }
            "middle" -> {
                //居中时，元素上下空隙相等
                (vHeight - dstH) / 2f
            }
            "bottom" -> {
                vHeight - dstH
            }
            else -> {
                (vHeight - dstH) / 2f
            }
        }
        mSlotsOffsetY = alignmentY
        return alignmentY
    }

    abstract fun isDoubleTap(x: Float, y: Float): Boolean
    abstract fun isSingleTap(x: Float, y: Float): Boolean
    /**
     * By default this returns a fresh identity matrix and ignores sceneScale.
     */
    open fun calcScaleMatrix(sceneScale: Float): Matrix {
        return Matrix()
    }
}
