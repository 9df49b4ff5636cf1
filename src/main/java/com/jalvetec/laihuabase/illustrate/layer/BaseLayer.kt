/*
 * Common base for drawable illustration layers, holding the view box, a transform matrix,
 * rotation, animation and static flags, and a thread-safe render switch. A host sets the view box,
 * calls tryLoadContent, calls render each frame and calls release when done. Subclasses override
 * only the hooks they need, since most open members do nothing by default.
 */
package com.jalvetec.laihuabase.illustrate.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF

import com.jalvetec.laihuabase.model.illustrate.IllustrateScene

import io.reactivex.Completable

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseLayer(val context: Context) {

    protected val mViewBox: RectF = RectF()
    protected var mIsAnimation = false
    protected var mIsStatic = false
    protected var mRotation = 0 //旋转角度
    protected var mScreenRotation = 0

    protected var mMatrix = Matrix()
    @Volatile
    protected var mIsRender = AtomicBoolean(true)
    @Volatile
    protected var mCanvasMatrix = Matrix()

    fun setViewBox(width: Int, height: Int) {
        mViewBox.set(0f, 0f, width.toFloat(), height.toFloat())
    }

    fun getCenterX() = mViewBox.centerX()
    fun getCenterY() = mViewBox.centerY()

    /**
     * Only stores the rotation; unlike onScreenRotation, it fires no hook.
     */
    fun updateRotation(rotation: Int) {
        if(mRotation != rotation) {
            mRotation = rotation
        }
    }

    fun onScreenRotation(rotation: Int) {
        if(mScreenRotation != rotation) {
            mScreenRotation = rotation
            // Fires only on an actual change, so repeated equal rotations cause no update.
            onAttrUpdate()
        }
    }

    fun getLayerName(): String = this::class.java.simpleName

    open fun prepare() {}

    abstract fun tryLoadContent(): Completable

    /**
     * By default completes at once without loading; layers that support per-index loading override
     * it.
     */
    open fun tryLoadContent(index: Int): Completable {
        return Completable.complete()
    }

    abstract fun render(canvas: Canvas)

    abstract fun release()

    open fun setRenderEnable(enable: Boolean) {
        mIsRender.set(enable)
    }

    fun isEnableRender(): Boolean = mIsRender.get()

    /**
     * Returns a copy, so callers cannot change this layer's own matrix.
     */
    fun getMatrix(): Matrix = Matrix(mMatrix)

    fun getRotation(): Int = mRotation

    open fun onAnimationChange(isAnimation: Boolean) {
        mIsAnimation = isAnimation
    }

    fun setStaticModel(isStatic: Boolean) {
        mIsStatic = isStatic
    }

    open fun resetMatrix() {}

    open fun isDoubleTap(x: Float, y: Float): Boolean = false

    open fun isSingleTap(x: Float, y: Float): Boolean = false

    open fun isUnderLayer(x: Float, y: Float): Boolean = false

    open fun setScenes(scenes: ArrayList<IllustrateScene>) {}

    open fun setScene(scene: IllustrateScene) {}

    open fun onAttrUpdate() {}
}
