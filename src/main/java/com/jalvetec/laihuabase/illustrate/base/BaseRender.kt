package com.jalvetec.laihuabase.illustrate.base

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import io.reactivex.Completable

/**
 * Base of what a presentation scene draws (its content and ornaments). In static mode a render
 * draws one still frame (e.g. for a cover) instead of playing.
 */
abstract class BaseRender {

    protected var mIsStatic = false

    protected var mRenderEnable = true

    val mDrawPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun setStaticModel(isStatic: Boolean) {
        mIsStatic = isStatic
    }

    fun setRenderEnable(enable: Boolean) {
        mRenderEnable = enable
    }

    /** Recomputes where the render draws. */
    open fun calcMatrix() {}

    /** Makes the render visible (the end state of its enter animation). */
    open fun showEnterAni() {
        mDrawPaint.alpha = 255
    }

    /** Loads the still frame of static mode. */
    open fun loadStaticModel() {}

    abstract fun tryLoadContent(): Completable

    abstract fun render(canvas: Canvas)

    /** Subclasses draw after calling this; matrix is the canvas matrix of the scene, if known. */
    open fun render(canvas: Canvas, matrix: Matrix?) {}

    abstract fun release()
}
