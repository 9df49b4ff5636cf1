/*
 * Mutable item state with selected and add flags, a point, a matrix and an optional bitmap;
 * defaults are origin, identity matrix and no bitmap.
 */
package com.jalvetec.laihuabase.model.illustrate

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF

data class LocalJudgeBean(
    var isSelected: Boolean = false,
    var isAdd: Boolean = false,
    var point: PointF = PointF(0f,0f),
    var matrix: Matrix = Matrix(),
    var bitmap: Bitmap? = null
)
