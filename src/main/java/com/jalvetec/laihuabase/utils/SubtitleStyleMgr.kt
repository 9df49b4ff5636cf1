package com.jalvetec.laihuabase.utils

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.android.laihuabase.R
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Font

/**
 * The subtitle styles and the one in use. currStyle is the font every subtitle drawing reads; a
 * style change copies the style's colours into it (size and typeface stay) and applyChange writes
 * it into the current work's subtitle.
 */
class SubtitleStyleMgr private constructor() {

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SubtitleStyleMgr() }

        /** For callers that call the getter as a function. */
        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    val styleDataList = arrayListOf(
        SubtitleStyleData("subtitle_style_1", R.drawable.subtitle_style_1, "#FFFFFF", textStrokeColor = "#000000"),
        SubtitleStyleData("subtitle_style_2", R.drawable.subtitle_style_2, "#000000", textStrokeColor = "#FFFFFF"),
        SubtitleStyleData("subtitle_style_3", R.drawable.subtitle_style_3, "#FFD400", textStrokeColor = "#FFFFFF"),
        SubtitleStyleData("subtitle_style_4", R.drawable.subtitle_style_4, "#000000", bgColor = "#FFD400"),
        SubtitleStyleData("subtitle_style_5", R.drawable.subtitle_style_5, "#FFFFFF", bgColor = "#CC000000"),
        SubtitleStyleData("subtitle_style_6", R.drawable.subtitle_style_6, "#FFFFFF",
            gradientColors = intArrayOf(0xFFFF5E8E.toInt(), 0xFF5EB8FF.toInt()))
    )

    /** Id of the style in use. */
    var cussStyleId: String? = null
        private set

    var currStyle: Font = Font()
        private set

    init {
        resetFontToDefault()
    }

    @JvmName("currStyleOf")
    fun getCurrStyle(): Font = currStyle

    private fun findStyle(styleId: String?): SubtitleStyleData? =
        if (styleId == null) null else styleDataList.firstOrNull { it.styleId == styleId }

    private fun select(style: SubtitleStyleData) {
        styleDataList.forEach { it.isSelected = it === style }
        cussStyleId = style.styleId
        currStyle.styleId = style.styleId
        currStyle.color = style.color
        currStyle.textStrokeColor = style.textStrokeColor
        currStyle.bgColor = style.bgColor
    }

    /** The user picked the style at [position] of styleDataList; out-of-range positions are ignored. */
    fun notifyStyleChange(position: Int) {
        val style = styleDataList.getOrNull(position) ?: return
        select(style)
        applyChange()
    }

    fun setFontSize(size: Float) {
        currStyle.fontSize = size
        applyChange()
    }

    /** Back to the first style at the default size and the system font. */
    fun resetFontToDefault() {
        currStyle = Font()
        select(styleDataList[0])
    }

    /**
     * Takes the style of the opened work's subtitle; a work without one, or with an unknown style,
     * gets the default style.
     */
    fun loadStyleFromTemplate() {
        val subtitle = if (SceneEntitySetMgr.isInitlization()) SceneEntitySetMgr.getSubtitleData() else null
        if (subtitle == null) {
            resetFontToDefault()
            return
        }
        currStyle = subtitle.font.copy()
        val style = findStyle(subtitle.style) ?: findStyle(subtitle.font.styleId)
        if (style != null) {
            // Keeps the saved colours; only the selection and id follow the style.
            styleDataList.forEach { it.isSelected = it === style }
            cussStyleId = style.styleId
            currStyle.styleId = style.styleId
        } else {
            select(styleDataList[0])
        }
    }

    /** Writes the style in use into the current work's subtitle, if it has one. */
    fun applyChange() {
        if (!SceneEntitySetMgr.isInitlization()) return
        SceneEntitySetMgr.getSubtitleData()?.let {
            it.style = cussStyleId
            it.font = currStyle.copy()
        }
    }

    /** A gradient style fills the text across [bounds]; every other style draws a plain colour. */
    fun setPaintShader(font: Font?, paint: Paint, bounds: RectF) {
        val colors = findStyle(font?.styleId)?.gradientColors
        paint.shader = if (colors != null && colors.size >= 2 && bounds.width() > 0f) {
            LinearGradient(bounds.left, bounds.top, bounds.right, bounds.top, colors, null, Shader.TileMode.CLAMP)
        } else {
            null
        }
    }
}
