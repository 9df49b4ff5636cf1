/*
 * Keeps the user's zoom and pan in one matrix and rebuilds the shown matrix on every change: a
 * fit-and-centre base for the current view and drawable, followed by that zoom. Pinches go to a
 * scale detector, taps and drags to a gesture detector; both end in zoomBy, reset or a translate,
 * each finishing with apply.
 */
package com.jalvetec.imgselector.widget.photoview

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

/**
 * An ImageView for previewing a picture: fitted centred, pinch or double tap to zoom (1x to 3x),
 * drag to pan while zoomed; a single tap goes to the view-tap listener.
 */
class PhotoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ImageView(context, attrs, defStyle) {

    fun interface OnViewTapListener {
        fun onViewTap(view: View, x: Float, y: Float)
    }

    private var viewTapListener: OnViewTapListener? = null
    private val zoom = Matrix()
    private var scale = 1f

    fun setOnViewTapListener(listener: OnViewTapListener?) {
        viewTapListener = listener
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event is what lets the detector report the taps and scrolls that
        // follow.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            viewTapListener?.onViewTap(this@PhotoView, e.x, e.y)
            return viewTapListener != null
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (scale > 1f) reset() else zoomBy(2f, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // At 1x the picture is fitted, so drags are ignored; scroll distances are old minus
            // new position, hence the negation so the picture follows the finger.
            if (scale <= 1f) return false
            zoom.postTranslate(-dx, -dy)
            apply()
            return true
        }
    })

    private val scaleGestures = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleGestures.onTouchEvent(event)
        gestures.onTouchEvent(event)
        return true
    }

    private fun zoomBy(factor: Float, fx: Float, fy: Float) {
        // Clamps to 1..3: at scale 2.5 a factor of 2 targets 3, so the matrix is scaled by only
        // 1.2; at a limit f is 1 and nothing changes.
        val target = (scale * factor).coerceIn(1f, 3f)
        val f = target / scale
        if (f == 1f) return
        scale = target
        zoom.postScale(f, f, fx, fy)
        // Back at 1x the matrix is cleared so no leftover pan keeps the picture off centre.
        if (scale == 1f) zoom.reset()
        apply()
    }

    private fun reset() {
        scale = 1f
        zoom.reset()
        apply()
    }

    private fun apply() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val base = Matrix()
        // E.g. a 1080x1920 view and a 2000x1000 picture give fit 0.54, a 1080x540 image moved down
        // 690 px.
        val fit = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        base.postScale(fit, fit)
        base.postTranslate((width - d.intrinsicWidth * fit) / 2, (height - d.intrinsicHeight * fit) / 2)
        base.postConcat(zoom)
        scaleType = ScaleType.MATRIX
        imageMatrix = base
    }
}
