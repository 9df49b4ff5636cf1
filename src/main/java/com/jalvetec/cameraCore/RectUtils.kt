package com.jalvetec.cameraCore

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF

object RectUtils {

    /**
     * Rotate the given rectangle counter-clockwise (and its parent rectangle so that the given
     * rectangle appears unrotated), such that that the parent rectangle is in the positive x and
     * positive y quadrant.
     *
     * @param orientation the degrees to rotate the rectangle counter-clockwise
     * @param fullRect the basis rectangle to rotate (parent)
     * @param partialRect the sub-rectangle to rotate (child)
     */
    fun rotateRectForOrientation(orientation: Int, fullRect: Rect, partialRect: Rect) {
        // Rotating by -90 maps fullRect (0,0,100,50) to (0,-100,50,0). Translating by the parent's
        // new top-left gives (0,0,50,100), and the child gets the same shift.
        val matrix = Matrix()
        matrix.setRotate((-orientation).toFloat())
        val fullRectF = RectF(fullRect)
        val partialRectF = RectF(partialRect)
        matrix.mapRect(fullRectF)
        matrix.mapRect(partialRectF)
        matrix.reset()
        // Translate rotated rects so parent rect remains in the positive x, positive y quadrant
        matrix.setTranslate(-fullRectF.left, -fullRectF.top)
        matrix.mapRect(fullRectF)
        matrix.mapRect(partialRectF)
        // Float edges are truncated toward zero by toInt() before both rects are written back in
        // place.
        fullRect[fullRectF.left.toInt(), fullRectF.top.toInt(), fullRectF.right.toInt()] =
                fullRectF.bottom.toInt()
        partialRect[partialRectF.left.toInt(), partialRectF.top.toInt(), partialRectF.right.toInt()] =
                partialRectF.bottom.toInt()
    }

    /**
     * Rotates about (px, py) and stores the axis-aligned bounds, which match the rotated rect
     * exactly only for multiples of 90 degrees.
     */
    fun rotateRect(degrees: Int, px: Int, py: Int, rect: Rect) {
        val rectF = RectF(rect)
        val matrix = Matrix()
        matrix.setRotate(degrees.toFloat(), px.toFloat(), py.toFloat())
        matrix.mapRect(rectF)
        rect[rectF.left.toInt(), rectF.top.toInt(), rectF.right.toInt()] =
                rectF.bottom.toInt()
    }
}
