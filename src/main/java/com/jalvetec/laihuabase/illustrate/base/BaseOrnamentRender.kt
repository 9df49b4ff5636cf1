/*
 * Base for ornament renderers: calcMatrix builds the local matrix as content renderers do,
 * centring the element's viewBox on its translate. calcGlobalMatrix fits the element's viewBox
 * into a canvas box with uniform scale, rotation and translation, then stores the result on the
 * given element.
 */
package com.jalvetec.laihuabase.illustrate.base

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.jalvetec.laihuabase.model.illustrate.IllustrateStepVisuals
import com.jalvetec.xlog.JalvetecLogger

/**
 * 装饰元素渲染基类
 */
abstract class BaseOrnamentRender(var elements: IllustrateStepVisuals) : BaseRender() {

    protected val mMatrix = Matrix()

    protected val mViewBox = RectF()
    /**
     * Read once on first access, while calcGlobalMatrix rereads elements.bounds.viewBox on every
     * call.
     */
    protected val mContentViewBox by lazy { elements.bounds.viewBox }

    protected val mViewBoxMatrix = Matrix()

    protected var mCheckMatrix = Matrix()
    protected var mCheckRect = RectF()

    override fun calcMatrix() {
        mMatrix.reset()
        //元素位移
        mMatrix.preTranslate(elements.transform.translate.x, elements.transform.translate.y)
        //元素旋转跟缩放（默认是等比缩放），都是基于元素viewBox的中心点进行计算
        mMatrix.preTranslate(-mContentViewBox.centerX(), -mContentViewBox.centerY())
        super.calcMatrix()
    }

    override fun showEnterAni() {
        // Makes the draw paint fully opaque at once.
        mDrawPaint.alpha = 255
    }

    fun calcGlobalMatrix(canvasViewBox: RectF, element: IllustrateStepVisuals) {
        // An empty canvas box leaves mViewBox and element.matrix unchanged.
        if (canvasViewBox.isEmpty) {
            //画布尺寸为空，无需计算
            return
        }
        mViewBox.set(canvasViewBox)
        mViewBoxMatrix.reset()
        // Canvas 1920x1080 and viewBox 800x600 give ratios 2.4 and 1.8, so the scale is 1.8. The
        // box comes from elements, but translate and rotate come from the element argument.
        val viewBox = elements.bounds.viewBox
        //这里取最小缩放值，防止元素在画布绘制时溢出画面
        val scale = Math.min(mViewBox.width() / viewBox.width(), mViewBox.height() / viewBox.height())
        //元素原始位移，没有考虑画布缩放
        val translate = PointF(element.transform.translate.x, element.transform.translate.y)

        //构建矩阵
        mViewBoxMatrix.preScale(scale, scale)
        //元素的旋转跟缩放（默认是等比缩放），都是基于元素viewBox的中心点进行计算
        mViewBoxMatrix.preRotate(element.transform.rotate, viewBox.centerX(), viewBox.centerY())
        //元素位移
        mViewBoxMatrix.preTranslate(translate.x, translate.y)
        // Points run through these steps last to first: shift by minus the centre, add the
        // translate, rotate about the centre, then scale.
        mViewBoxMatrix.preTranslate(-viewBox.centerX(), -viewBox.centerY())
        // A copy is taken so later resets of mViewBoxMatrix do not alter the stored matrix.
        element.matrix = Matrix(mViewBoxMatrix)
        JalvetecLogger.d("全局装饰物 ${translate.x}x${translate.y} - ${element.matrix}")
        super.calcMatrix()
    }
}
