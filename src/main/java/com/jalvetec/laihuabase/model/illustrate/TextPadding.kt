/*
 * Per-side text padding that converts to a RectF.
 */
package com.jalvetec.laihuabase.model.illustrate

import android.graphics.RectF

data class TextPadding(val t: Float, val r: Float, val b: Float, val l: Float) {
    fun getPaddingBox(): RectF {
        // RectF takes left, top, right, bottom order.
        return RectF(l, t, r, b)
    }
}
