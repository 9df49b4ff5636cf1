/*
 * On invoke, the canvas is transformed by the stored matrix; the passed-in matrix is simply
 * discarded.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class HandsLottieTransformLambda2(val matrix: Matrix) : (Matrix, Canvas) -> Unit {
    override fun invoke(mx: Matrix, cv: Canvas) {
        cv.concat(matrix)
    }
}
