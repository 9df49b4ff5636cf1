/*
 * Interpolates between two matrices entry by entry and reads a whole-degree rotation angle from a
 * matrix's nine values.
 */
package com.jalvetec.laihuabase.utils

import android.graphics.Matrix
import kotlin.math.atan2
import kotlin.math.roundToInt

fun calcMatrixDifference(startMx: Matrix, endMx: Matrix, progress: Float): Matrix {
    val mtx = Matrix()
    val startValue = FloatArray(9)
    val endValue = FloatArray(9)
    startMx.getValues(startValue)
    endMx.getValues(endValue)

    val result = FloatArray(9)
    calcMatrixDifference(startValue, endValue, result, progress)

    mtx.setValues(result)
    return mtx
}

fun calcMatrixDifference(startValues: FloatArray, endValues: FloatArray, result: FloatArray, progress: Float) {
    for (i in 0..8) {
        // Linear blend per entry: start 1, end 3 and progress 0.25 give 1 + 2 * 0.25 = 1.5.
        // Progress outside 0..1 extrapolates past either matrix.
        result[i] = startValues[i] + (endValues[i] - startValues[i]) * progress
    }
}

fun getMatrixRotation(value: FloatArray): Float {
    // atan2 of the skew-x and scale-x entries gives an angle in -π..π, which is converted to
    // degrees and rounded, so 45.4 becomes 45.
    val rad = atan2(value[Matrix.MSKEW_X].toDouble(), value[Matrix.MSCALE_X].toDouble())
    val deg = rad * (180.0 / Math.PI)
    return deg.roundToInt().toFloat()
}
