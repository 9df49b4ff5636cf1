/*
 * Shared base for gesture renderers that maps a sprite point into draw coordinates and then shifts
 * it by a fixed offset.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Matrix
import android.graphics.PointF

abstract class BaseGestureRenderer(private val offsetX: Float, private val offsetY: Float) :
    IGestureRenderer {

    private val tempPoints = FloatArray(2)
    private val resultPointF = PointF()

    protected fun getDrawPoint(point: PointF, pointMatrix: Matrix?): PointF {
        if (pointMatrix != null) {
            pointMatrix.mapPoints(tempPoints, floatArrayOf(point.x, point.y))
        } else {
            tempPoints[0] = point.x
            tempPoints[1] = point.y
        }
        // Example: point (100, 50) with no matrix and offset (31, 82) gives (69, -32); the PointF
        // is shared and overwritten by the next call.
        resultPointF.x = tempPoints[0] - offsetX
        resultPointF.y = tempPoints[1] - offsetY
        return resultPointF
    }
}
