/*
 * Measures text for text sprites. A paint is first set from the sprite's font size and cached
 * typeface. Text is then laid out in a StaticLayout with no extra line spacing and with font
 * padding included, and height, widths, a widest-line index or a line count are read back from it.
 * Layouts use the Builder on API 23 and up and the older constructor below that, with the same
 * settings. A separate width helper measures each newline-split line directly with the paint,
 * without wrapping.
 */
package com.jalvetec.laihuabase.creative.utils

import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.utils.getFontCachePath
import com.jalvetec.laihuabase.utils.getTypeFace
import kotlin.math.roundToInt

/**
 * If the font name is valid but its cached typeface fails to load, the paint keeps whatever
 * typeface it already had.
 */
fun setMeasureTextPaint(textSprite: TextSprite, textPaint: TextPaint) {
    textPaint.textSize = textSprite.font.fontSize
    if (textSprite.font.fontTypeFace.isValid()) {
        val cacheFontPath = getFontCachePath(textSprite.font.fontTypeFace)
        val typeFace = cacheFontPath.getTypeFace()
        typeFace?.let {
            textPaint.typeface = it
        }
    } else {
        textPaint.typeface = null
    }
}

/**
 * Picks the line with the most characters, and the first one wins ties: "ab\ncde\nfg" gives "cde",
 * and an empty string gives an empty string.
 */
fun getMaxLineStr(str: String): String {
    val textArr = str.split("\n")
    var longest: String = ""
    textArr.forEach {
        if (it.length > longest.length) {
            longest = it
        }
    }
    return longest
}

fun measureTextHeight(text: String, textPaint: TextPaint, width: Int): Int {

    if (LhStringUtils.isBlank(text)) return 0
    val align = Layout.Alignment.ALIGN_NORMAL

    val staticLayout =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val b = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
                        .setLineSpacing(0f, 1f)
                        .setIncludePad(true)
                        .setAlignment(align)
                b.build()
            } else {
                StaticLayout(text, textPaint, width, align, 1f, 0f, true)
            }
    return staticLayout.getTextTotalHeight()
}

fun measureTextMaxWidth(text: String, textPaint: TextPaint, width: Int): Int {
    if (LhStringUtils.isBlank(text)) return 0
    val align = Layout.Alignment.ALIGN_NORMAL

    val staticLayout =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val b = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
                        .setLineSpacing(0f, 1f)
                        .setIncludePad(true)
                        .setAlignment(align)
                b.build()
            } else {
                StaticLayout(text, textPaint, width, align, 1f, 0f, true)
            }
    return staticLayout.getMaxLineWidth()
}

fun getStaticLayout(source: String, paint: TextPaint, width: Int, align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL): StaticLayout {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val b = StaticLayout.Builder.obtain(source, 0, source.length, paint, width)
                .setLineSpacing(0f, 1f)
                .setIncludePad(true)
                .setAlignment(align)
        b.build()
    } else {
        StaticLayout(source, paint, width, align, 1f, 0f, true)
    }
}

/**
 * Height spans from the top of the first line to the bottom of the last, so it includes the font
 * padding enabled when the layout is built.
 */
fun StaticLayout.getTextTotalHeight(): Int = getLineBottom(lineCount - 1) - getLineTop(0)

fun StaticLayout.getMaxLineWidth(): Int {
    var max = 0
    for (i in 0 until lineCount) {
        // Uses the layout's pixel width for each line, rounded to the nearest integer.
        max = Math.max(max, getLineWidth(i).roundToInt())
    }
    return max
}

fun StaticLayout.getMaxLineWidthIndex(): Int {
    var index = 0
    var max = 0
    for (i in 0 until lineCount) {
        val lineWidth = getLineWidth(i).roundToInt()
        // Using >= means ties go to the later line.
        if (lineWidth >= max) {
            max = lineWidth
            index = i
        }
    }
    return index
}


/**
 * Counts characters, the end offset minus the start offset, not pixels.
 */
fun StaticLayout.getLineWidth(line: Int): Int {
    return (getLineEnd(line) - getLineStart(line))
}

fun measureTextMaxWidth(text: String, paint: TextPaint): Int {
    fun String.split2(regex: String) = split(regex.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    // trims control characters and spaces, then takes the widest line
    return text.trim { it <= ' ' }.split2("\n").fold(0f) { max, cur -> Math.max(max, paint.measureText(cur)) }.roundToInt()
}

fun getLineCount(source: String, paint: TextPaint, width: Int): Int {
    val align = Layout.Alignment.ALIGN_NORMAL
    val staticLayout =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val b = StaticLayout.Builder.obtain(source, 0, source.length, paint, width)
                        .setLineSpacing(0f, 1f)
                        .setIncludePad(true)
                        .setAlignment(align)
                b.build()
            } else {
                StaticLayout(source, paint, width, align, 1f, 0f, true)
            }
    return staticLayout.lineCount
}
