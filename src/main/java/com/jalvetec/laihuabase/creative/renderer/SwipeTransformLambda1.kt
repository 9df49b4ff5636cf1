/*
 * Each invocation concatenates the captured matrix onto the supplied canvas, ignoring its own
 * matrix argument.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

internal class SwipeTransformLambda1(val matrix: Matrix) : (Matrix, Canvas) -> Unit {
    override fun invoke(mx: Matrix, cv: Canvas) {
        cv.concat(matrix)
    }
}
