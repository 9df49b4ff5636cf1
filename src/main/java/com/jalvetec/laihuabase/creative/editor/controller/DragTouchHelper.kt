/*
 * A touch entry point that calls cancel on every ACTION_DOWN and always returns false, so it never
 * claims an event and the calling view keeps handling it.
 */
package com.jalvetec.laihuabase.creative.editor.controller

import android.view.MotionEvent

class DragTouchHelper() {

    private var ACTION_MOVE_CANVAS: Int = 0
    private var ACTION_ROTATE_CANVAS: Int = 0
    private val ACTION_SCALE_CANVAS: Int = 1
    private var ACTION_MOVE_ELEMENT: Int = 0
    private var ACTION_SCALE_ELEMENT: Int = 0
    private var currentAction = 0

    /**
     * event.x and event.y give pointer index 0, not the pointer that has just gone down.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        val actionMasked = event.actionMasked
        val pointerCount = event.pointerCount
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            cancel()
        }
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            val pointId = event.getPointerId(event.actionIndex)
            val firstX = event.x
            val firstY = event.y

        }
        return false
    }

    fun cancel() {

    }
}
