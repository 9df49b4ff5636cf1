package com.jalvetec.laihuabase.creative.renderer

/**
 * Side an element slides in from or out to; bound is the unit offset (x, y) towards that side,
 * e.g. Left is (-1, 0).
 */
enum class Direction(val bound: Pair<Int, Int>) {
    Left(Pair(-1, 0)),
    Top(Pair(0, -1)),
    Right(Pair(1, 0)),
    Bottom(Pair(0, 1))
}

/** Whether a slide brings an element in or takes it out. */
enum class TransformType {
    In, Out
}

/** Draws the hand (or pen) that writes an element in, at the point the element is drawn to. */
interface IGestureRenderer {
    fun draw(canvas: android.graphics.Canvas, point: android.graphics.PointF, pointMatrix: android.graphics.Matrix)
}
