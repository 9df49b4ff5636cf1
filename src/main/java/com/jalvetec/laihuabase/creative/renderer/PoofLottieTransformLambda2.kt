/*
 * Holds a matrix and pre-multiplies it into each given canvas's transform; the matrix argument is
 * unused.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class PoofLottieTransformLambda2(val matrix: Matrix) : (Matrix, Canvas) -> Unit {
    override fun invoke(mx: Matrix, cv: Canvas) {
        cv.concat(matrix)
    }
}
