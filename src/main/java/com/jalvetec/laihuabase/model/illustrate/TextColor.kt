/*
 * Stores a color as a fractional alpha plus integer red, green and blue.
 */
package com.jalvetec.laihuabase.model.illustrate

import android.graphics.Color

data class TextColor(val a: Float, val b: Int, val g: Int, val r: Int) {
    fun getColor(): Int {
        // Alpha 0.5 becomes 127 after scaling and truncation.
        return Color.argb((255 * a).toInt(), r, g, b)
    }
}
