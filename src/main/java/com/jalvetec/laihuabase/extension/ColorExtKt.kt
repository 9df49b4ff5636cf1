@file:JvmName("ColorExtKt")

package com.jalvetec.laihuabase.extension

/**
 * Scales the alpha channel of this color by [p].
 *
 * @receiver Int
 * @param p Float
 * @return Int
 */
fun Int.changeColorAlpha(p: Float): Int {
    // Example: alpha 0xFF with p = 0.5 gives alpha 0x7F; the RGB bits pass through unchanged.
    val color = this
    val alpha = (((color shr 24 and 0xFF) * p).toInt() shl 24 and
            -0x1)
    val red = (color shr 16 and 0xFF shl 16 and 0x00ffffff)
    val green = (color shr 8 and 0xFF shl 8 and 0x0000ffff)
    val blue = color and 0xFF
    return alpha + red + green + blue
}

/** Function form of [changeColorAlpha]. */
@JvmName("changeColorAlphaOf")
fun changeColorAlpha(color: Int, p: Float): Int = color.changeColorAlpha(p)
