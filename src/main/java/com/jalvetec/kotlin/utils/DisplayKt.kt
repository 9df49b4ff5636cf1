/*
 * Converts density-independent pixel values to physical pixels by multiplying them by the
 * application's display density. The dpToPx overloads round the result to an Int, while dpToPx2
 * keeps the unrounded Float.
 */
package com.jalvetec.kotlin.utils

import com.jalvetec.framework.utils.Utils
import kotlin.math.roundToInt

/**
 * With a density of 2.75, an input of 10 gives 27.5, which roundToInt turns into 28.
 */
fun dpToPx(dpValue: Int): Int {
    return (dpValue * Utils.getApplication().resources.displayMetrics.density).roundToInt()
}

fun dpToPx(dpValue: Float): Int {
    return (dpValue * Utils.getApplication().resources.displayMetrics.density).roundToInt()
}

fun dpToPx2(dpValue: Int): Float {
    return (dpValue * Utils.getApplication().resources.displayMetrics.density)
}

fun dpToPx2(dpValue: Float): Float {
    return (dpValue * Utils.getApplication().resources.displayMetrics.density)
}
