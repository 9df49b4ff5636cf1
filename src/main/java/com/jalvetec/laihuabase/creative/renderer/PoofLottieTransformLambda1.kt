/*
 * Concatenates the matrix fixed at construction onto the canvas it receives, without reading the
 * matrix parameter.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class PoofLottieTransformLambda1(val matrix: Matrix) : (Matrix, Canvas) -> Unit {
    override fun invoke(mx: Matrix, cv: Canvas) {
        cv.concat(matrix)
    }
}
