package com.jalvetec.framework.utils

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

object MatrixUtils {

    /**
     * The point (x, y) mapped by matrix.
     */
    @JvmStatic
    fun getPointByMatrix(matrix: Matrix, x: Float, y: Float): PointF {
        val pts = floatArrayOf(x, y)
        matrix.mapPoints(pts)
        return PointF(pts[0], pts[1])
    }

    /**
     * Writes the four corners of rect mapped by matrix into dst (8 values): left-top,
     * right-top, right-bottom, left-bottom, each as x, y.
     */
    @JvmStatic
    fun getVertexPoints(dst: FloatArray, matrix: Matrix, rect: RectF) {
        val src = floatArrayOf(
            rect.left, rect.top,
            rect.right, rect.top,
            rect.right, rect.bottom,
            rect.left, rect.bottom
        )
        matrix.mapPoints(dst, src)
    }

    /**
     * Writes the mapped origin (0, 0) into dst (2 values).
     */
    @JvmStatic
    fun getLeftTopVertex(dst: FloatArray, matrix: Matrix) {
        matrix.mapPoints(dst, floatArrayOf(0f, 0f))
    }

    /**
     * Whether the screen point (x, y) falls inside rect once rect is drawn through matrix.
     * A matrix that cannot be inverted holds nothing.
     */
    @JvmStatic
    fun isInRectByMatrixOfPoint(matrix: Matrix, rect: RectF, x: Float, y: Float): Boolean {
        val inverse = Matrix()
        if (!matrix.invert(inverse)) return false
        val pts = floatArrayOf(x, y)
        inverse.mapPoints(pts)
        return pts[0] >= rect.left && pts[0] <= rect.right && pts[1] >= rect.top && pts[1] <= rect.bottom
    }

    @JvmStatic
    fun getTransX(matrix: Matrix): Float = getValue(matrix, Matrix.MTRANS_X)

    @JvmStatic
    fun getTransY(matrix: Matrix): Float = getValue(matrix, Matrix.MTRANS_Y)

    private fun getValue(matrix: Matrix, index: Int): Float {
        val values = FloatArray(9)
        matrix.getValues(values)
        return values[index]
    }
}
