/*
 * Stores one matrix and concatenates it onto the supplied canvas whenever invoked, disregarding
 * the incoming matrix.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class DownLottieTransformLambda1(val matrix: Matrix) : (Matrix, Canvas) -> Unit {
    override fun invoke(mx: Matrix, cv: Canvas) {
        cv.concat(matrix)
    }
}
