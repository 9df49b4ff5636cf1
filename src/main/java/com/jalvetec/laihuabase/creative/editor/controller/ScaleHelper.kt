/*
 * Turns multi-touch events into one callback stream: a platform ScaleGestureDetector and a
 * RotateGestureDetector each report begin, progress and end through touchListener as an action
 * code, a value and a focus point. Scale steps carry the per-event scale factor and the detector's
 * focus. Rotate steps carry the per-event angle change with its sign flipped, and a zero focus.
 * Begin and end always pass 1. Callers feed each event to both onTouchEvent and onTouchRotateEvent
 * to get both gestures.
 */
package com.jalvetec.laihuabase.creative.editor.controller

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.almeros.android.multitouch.RotateGestureDetector

/**
 * Each gesture's begin, progress and end codes differ from the other gesture's, so one listener
 * can tell scale events from rotate events.
 */
const val ACTION_TYPE_STATE_ROTATE = 0
const val ACTION_TYPE_ROTATING = 2
const val ACTION_TYPE_END_ROTATE = 1

const val ACTION_TYPE_STATE_SCALE = 3
const val ACTION_TYPE_SCALEING = 5
const val ACTION_TYPE_END_SCALE = 4

class ScaleHelper(
        context: Context,
        val touchListener: (Int, Float, Float, Float) -> Unit
) {
    private val scaleGestureDetector = ScaleGestureDetector(context, ScaleGestureListener())
    private val rotateGestureDetector = RotateGestureDetector(context, RotateListener())
    fun onTouchEvent(event: MotionEvent) {
        scaleGestureDetector.onTouchEvent(event)
    }

    fun onTouchRotateEvent(event: MotionEvent) {
        rotateGestureDetector.onTouchEvent(event)
    }

    inner class ScaleGestureListener : ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Returning true makes the detector measure the next factor from this event, so each
         * reported factor is relative to the previous one.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scaleFactor: Float = detector.scaleFactor
            touchListener.invoke(ACTION_TYPE_SCALEING, scaleFactor, detector.focusX, detector.focusY)
            return true
        }
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            touchListener.invoke(ACTION_TYPE_STATE_SCALE, 1f, detector.focusX, detector.focusY)
            return true
        }
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            touchListener.invoke(ACTION_TYPE_END_SCALE, 1f, detector.focusX, detector.focusY)
        }
    }

    inner class RotateListener : RotateGestureDetector.OnRotateGestureListener {
        override fun onRotate(detector: RotateGestureDetector): Boolean {
            // The detector's per-event delta is negated before it is reported; the receiver adds
            // it straight to the sprite's rotation.
            val rotationDegreesDelta = -detector.rotationDegreesDelta
            touchListener.invoke(ACTION_TYPE_ROTATING, rotationDegreesDelta, 0f, 0f)
            return true
        }

        override fun onRotateEnd(detector: RotateGestureDetector) {
            touchListener.invoke(ACTION_TYPE_END_ROTATE, 1f, 0f, 0f)
        }

        override fun onRotateBegin(detector: RotateGestureDetector): Boolean {
            touchListener.invoke(ACTION_TYPE_STATE_ROTATE, 1f, 0f, 0f)
            return true
        }
    }
}
