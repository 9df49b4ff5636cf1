/*
 * The captured matrix, not the first invoke argument, is what gets concatenated onto the passed
 * canvas.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class CommonLottieTransformLambda2(val matrix: Matrix) : (Matrix, Canvas) -> Unit {
    override fun invoke(mx: Matrix, cv: Canvas) {
        cv.concat(matrix)
    }
}
