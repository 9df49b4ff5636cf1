/*
 * Each call multiplies the canvas's current transform by the matrix held in the constructor, never
 * the argument.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class CommonLottieTransformLambda1(val matrix: Matrix) : (Matrix, Canvas) -> Unit {
    override fun invoke(mx: Matrix, cv: Canvas) {
        cv.concat(matrix)
    }
}
