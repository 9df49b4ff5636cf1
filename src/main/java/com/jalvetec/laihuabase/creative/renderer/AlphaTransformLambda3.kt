/*
 * Concatenates the stored matrix onto whatever canvas it is invoked with, leaving the matrix
 * parameter unused.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class AlphaTransformLambda3(val matrix: Matrix) : (Matrix, Canvas) -> Unit {
    override fun invoke(mx: Matrix, cv: Canvas) {
        cv.concat(matrix)
    }
}
