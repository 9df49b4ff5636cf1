/*
 * Holds one serializable subtitle track: its outward, style, font and timed text items, plus a
 * transient matrix that is left out of serialization.
 */
package com.jalvetec.laihuabase.model

import android.graphics.Matrix

import java.io.Serializable
import java.util.ArrayList

data class Subtitle(
        val outward: Outward,
        var style: String?,
        var font: Font,
        val contents: ArrayList<SubtitleItemData>,
        @Transient var matrix: Matrix = Matrix()
) : Serializable {
}
