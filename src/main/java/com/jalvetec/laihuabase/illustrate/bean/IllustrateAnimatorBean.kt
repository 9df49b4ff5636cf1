/*
 * Holds the data for one animated transition: start and end matrices, a duration, the current
 * progress, start and end indices, and a second pair of visuals matrices.
 */
package com.jalvetec.laihuabase.illustrate.bean

import android.graphics.Matrix

data class IllustrateAnimatorBean(
    var fromMatrix: Matrix,
    var endMatrix: Matrix,
    var duration: Long,
    var progress: Float,
    var fromIndex: Int = 0,
    var endIndex: Int = 0,
    var fromVisualsMatrix: Matrix,
    var endVisualsMatrix: Matrix
)
