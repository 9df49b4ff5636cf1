/*
 * Holds one saved stroke: its path, bounds, length, sampled points, colour and dp width, plus a
 * mutable eraser-hit mark.
 */
package com.jalvetec.laihuabase.widget.canvas

import android.graphics.Color
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF

data class AiPath(
        val path: Path,
        val length: Float,
        val rectF: RectF,
        val pointList: MutableList<Point>,
        val color: Int = Color.BLACK,
        val size: Float = 4f,
        var isTouch: Boolean = false
)
