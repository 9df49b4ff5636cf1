/*
 * Turns two-finger touches into pinch and rotate gestures and reports each gesture phase to
 * touchListener as an integer code plus a value. Pinches also scale the bound MaterialScaleLayout
 * around the gesture focus, but only while the controller view's current action is
 * ACTION_SCALE_CANVAS. Until bindScaleLayout is called, the layout-dependent methods do nothing
 * and return defaults or previously filled buffers. point and vertexs are reused on every call, so
 * callers receive the same objects each time.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.almeros.android.multitouch.RotateGestureDetector
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.creative.editor.MaterialScaleLayout
import com.jalvetec.laihuabase.creative.editor.controller.ACTION_SCALE_CANVAS
import com.jalvetec.laihuabase.creative.editor.controller.ControllerInfo
import com.jalvetec.laihuabase.creative.editor.controller.ElementControllerView
import com.jalvetec.xlog.JalvetecLogger

/**
 * 缩放时，保持原本的图层位置信息
 */
class ScaleHelper(context: Context,
                  val elementControllerView: ElementControllerView,
                  val touchListener: (Int, Float) -> Unit) {

    /**
     * Each detector is fed only through its own entry point, onTouchEvent or onTouchRotateEvent.
     */
    private val scaleGestureDetector = ScaleGestureDetector(context, ScaleGestureListener())
    private val rotateGestureDetector = RotateGestureDetector(context, RotateListener())

    private var materialScaleLayout: MaterialScaleLayout? = null

    val point = PointF()
    private val srcPoint = FloatArray(2)
    private val dstPoint = FloatArray(2)
    /**
     * Sized for four x,y pairs.
     */
    val vertexs = FloatArray(8)
    val tempMatrix = Matrix()

    fun bindScaleLayout(materialScaleLayout: MaterialScaleLayout) {
        this.materialScaleLayout = materialScaleLayout
    }

    // Clamps the translation at the edges of the child rect
    private fun checkBorder(diffX: Float, diffY: Float) {
        materialScaleLayout?.let { layout ->
            val materialRect = layout.getBounds()
            val childRect = layout.getChildRect()

            // The left and top edges are snapped onto childRect when the moved edge would reach or
            // pass it.
            var tranX = if (materialRect.left + diffX >= childRect.left) childRect.left - materialRect.left else diffX
            var tranY = if (materialRect.top + diffY >= childRect.top) childRect.top - materialRect.top else diffY

            // The right and bottom checks run second, so they win when both edges of an axis would
            // cross.
            if (materialRect.right + diffX <= childRect.right) {
                tranX = childRect.right - materialRect.right
            }
            if (materialRect.bottom + diffY <= childRect.bottom) {
                tranY = childRect.bottom - materialRect.bottom
            }

            println("checkBorder tranX = $tranX tranY = $tranY")
            layout.postTranslate(tranX, tranY)
        }
    }

    fun onTouchEvent(event: MotionEvent) {
        scaleGestureDetector.onTouchEvent(event)
    }

    fun onTouchRotateEvent(event: MotionEvent) {
        rotateGestureDetector.onTouchEvent(event)
    }

    /**
     * Only clamps and translates when a layout is bound.
     */
    fun move(diffX: Float, diffY: Float) {
        materialScaleLayout?.run {
            checkBorder(diffX, diffY)
        }
    }

    /**
     * The child rect is scaled about its centre by the layout scale. The translation is the gap
     * between the bounds' top-left and the scaled rect's top-left. For example, child 0,0,100,100
     * at scale 2 maps to -50,-50,150,150, and bounds left 20 gives tranX 70.
     */
    fun scale(elementControllerView: ElementControllerView, controllerInfo: ControllerInfo) {
        materialScaleLayout?.let { layout ->
            val oRect = layout.getBounds()
            val scale = layout.getScale()
            val matrix = Matrix()
            val childRect = layout.getChildRect()
            matrix.postScale(scale, scale, childRect.left + childRect.width() / 2, childRect.top + childRect.height() / 2)
            val rect = RectF()
            matrix.mapRect(rect, childRect)
            val tranX = oRect.left - rect.left
            val tranY = oRect.top - rect.top
            elementControllerView.scaleX = scale
            elementControllerView.scaleY = scale
            elementControllerView.translationX = tranX
            elementControllerView.translationY = tranY
        }
    }

    /**
     * Maps a touch point through the layout's inverse matrix. Without a layout it returns the
     * shared point unchanged, which is 0,0 before any mapping.
     */
    fun transformEventPoint(x: Float, y: Float): PointF {
        materialScaleLayout?.let {
            srcPoint[0] = x
            srcPoint[1] = y
            it.getInvertMatrix().mapPoints(dstPoint, srcPoint)
            point.set(dstPoint[0], dstPoint[1])
        }
        return point
    }

    fun transformVertexs(matrix: Matrix, trueContentRect: RectF): FloatArray {
        materialScaleLayout?.let {
            tempMatrix.reset()
            tempMatrix.set(matrix)
            // The child matrix is applied after the element's own matrix, so vertices land in the
            // scaled layout space.
            tempMatrix.postConcat(it.getChildMatrix())
            MatrixUtils.getVertexPoints(vertexs, tempMatrix, trueContentRect)
        }
        return vertexs
    }

    fun getScale(): Float {
        // Unbound layouts count as unscaled.
        return materialScaleLayout?.getScale() ?: 1f
    }

    fun getbounds(): RectF? {
        return materialScaleLayout?.getBounds()
    }

    fun onStopScale() {
        materialScaleLayout?.resetScaleAndTransCenter()
    }

    inner class RotateListener : RotateGestureDetector.OnRotateGestureListener {

        override fun onRotate(detector: RotateGestureDetector): Boolean {
            // The delta is negated before being reported with code 2. Begin and end report 1 and 0
            // with a fixed 1f.
            val rotate = -detector.rotationDegreesDelta
            touchListener(2, rotate)
            return true
        }

        override fun onRotateEnd(detector: RotateGestureDetector) {
            touchListener(0, 1f)
        }

        override fun onRotateBegin(detector: RotateGestureDetector): Boolean {
            touchListener(1, 1f)
            return true
        }

    }

    inner class ScaleGestureListener : ScaleGestureDetector.OnScaleGestureListener {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scaleFactor = detector.scaleFactor
            // The factor is reported with code 5 regardless of the current action. Scale begin and
            // end report 3 and 4.
            touchListener(5, scaleFactor  )
            if (elementControllerView.getCurrentAction() == ACTION_SCALE_CANVAS) {
                materialScaleLayout?.run {
                    // Scales about the pinch focus, then redraws the controller view so it
                    // reflects the new layout scale.
                    postScale(scaleFactor, scaleFactor, detector.focusX, detector.focusY)
                    elementControllerView.invalidate()
                }
            }
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            JalvetecLogger.d("ScaleHelper TouchEvent onScaleBegin")
            touchListener(3, 1f)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            JalvetecLogger.d("ScaleHelper TouchEvent onScaleEnd")
            touchListener(4, 1f)
        }

    }

}
