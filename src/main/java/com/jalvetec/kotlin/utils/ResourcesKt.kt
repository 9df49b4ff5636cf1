/*
 * Looks up dimensions, strings, colors, drawables and display density from the application context
 * that Utils.getApplication returns. getResources is the shared entry point for the helpers that
 * read Resources directly.
 */
package com.jalvetec.kotlin.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.jalvetec.framework.utils.Utils

fun getResources(): Resources = Utils.getApplication().resources

/**
 * getDimensionPixelSize converts the dimension to a whole number of pixels.
 */
fun getDimenPixel(@DimenRes resId: Int): Int {
    return getResources().getDimensionPixelSize(resId)
}

/**
 * formatArgs are spread into the format-argument overload of getString.
 */
fun getResString(@StringRes resId: Int, vararg formatArgs: Any): String {
    return getResources().getString(resId, *formatArgs)
}

fun getResColor(@ColorRes resId: Int): Int {
    return ContextCompat.getColor(Utils.getApplication(), resId)
}

/**
 * Throws an Error instead of returning null when ContextCompat finds no drawable, so callers
 * always receive a non-null Drawable.
 */
fun getResDrawable(@DrawableRes resId: Int): Drawable {
    return ContextCompat.getDrawable(Utils.getApplication(), resId) ?: throw Error("drawable is null")
}

fun getDensity(): Float = getResources().displayMetrics.density
