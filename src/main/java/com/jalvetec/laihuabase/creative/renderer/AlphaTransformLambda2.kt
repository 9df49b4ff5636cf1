/*
 * Applies the matrix captured at construction to the canvas given on each call; the matrix
 * argument is ignored.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class AlphaTransformLambda2(val matrix: Matrix) : (Matrix, Canvas) -> Unit {
    override fun invoke(mx: Matrix, cv: Canvas) {
        cv.concat(matrix)
    }
}
