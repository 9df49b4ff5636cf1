package com.jalvetec.laihuabase.utils

import androidx.annotation.DrawableRes

/**
 * One subtitle style the user can pick: its id (stored in Subtitle.style and Font.styleId), the
 * example image shown in the style list, its colours, and for a gradient style the colours the
 * text is filled with from left to right.
 */
data class SubtitleStyleData(
    val styleId: String,
    @DrawableRes val resId: Int,
    val color: String,
    val textStrokeColor: String? = null,
    val bgColor: String? = null,
    val gradientColors: IntArray? = null,
    var isSelected: Boolean = false
)
