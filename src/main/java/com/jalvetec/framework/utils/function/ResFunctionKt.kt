package com.jalvetec.framework.utils.function

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.jalvetec.framework.utils.Utils

/**
 * dp to whole pixels, rounded to the nearest pixel.
 */
fun dip2px(dpValue: Float): Int = (dpValue * Utils.getResources().displayMetrics.density + 0.5f).toInt()

fun dip2px(dpValue: Int): Int = dip2px(dpValue.toFloat())

fun getResColor(@ColorRes resId: Int): Int = Utils.getResources().getColor(resId, Utils.getApplication().theme)

/**
 * R.color.name.getResColor()
 */
@JvmName("getResColorOfId")
fun Int.getResColor(): Int = getResColor(this)

/**
 * The drawable, or null when resId names none (e.g. -1 or 0 for "no placeholder").
 */
fun getResDrawable(@DrawableRes resId: Int): Drawable? {
    if (resId == 0 || resId == -1) return null
    return try {
        Utils.getResources().getDrawable(resId, Utils.getApplication().theme)
    } catch (e: Exception) {
        null
    }
}
