package com.jalvetec.framework.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

object ViewUtils {

    @JvmStatic
    fun getResources(): Resources = Utils.getResources()

    /**
     * The string resource, with args filled into its format placeholders.
     */
    @JvmStatic
    fun getString(@StringRes resId: Int, vararg args: Any?): String =
        if (args.isEmpty()) getResources().getString(resId) else getResources().getString(resId, *args)

    @JvmStatic
    fun getColor(@ColorRes resId: Int): Int = getResources().getColor(resId, Utils.getApplication().theme)

    @JvmStatic
    fun getDrawable(@DrawableRes resId: Int): Drawable =
        getResources().getDrawable(resId, Utils.getApplication().theme)

    @JvmStatic
    fun getDimenPx(@DimenRes resId: Int): Int = getResources().getDimensionPixelSize(resId)

    /**
     * dp to whole pixels, rounded to the nearest pixel.
     */
    @JvmStatic
    fun dip2px(dpValue: Float): Int = (dpValue * getResources().displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dip2px(dpValue: Int): Int = dip2px(dpValue.toFloat())

    /**
     * dp to pixels without rounding.
     */
    @JvmStatic
    fun dip2pxReal(dpValue: Float): Float = dpValue * getResources().displayMetrics.density

    @JvmStatic
    fun getScreenWidth(): Int = getResources().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = getResources().displayMetrics.heightPixels

    val screenWidth: Float
        @JvmName("screenWidthFloat") get() = getScreenWidth().toFloat()

    val screenHeight: Float
        @JvmName("screenHeightFloat") get() = getScreenHeight().toFloat()

    /**
     * Width of the whole display, system bars included.
     */
    @JvmStatic
    fun getRealScreenWidth(): Int {
        val wm = Utils.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE) as? WindowManager
            ?: return getScreenWidth()
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(metrics)
        return if (metrics.widthPixels > 0) metrics.widthPixels else getScreenWidth()
    }

    /**
     * screen width * part / total, e.g. (2, 1) is half the screen width.
     */
    @JvmStatic
    fun computeDistanceWithPhoneWidth(total: Int, part: Int): Int {
        if (total == 0) return 0
        return (getScreenWidth().toLong() * part / total).toInt()
    }

    @JvmStatic
    fun computeDistanceWithPhoneHeight(total: Int, part: Int): Int {
        if (total == 0) return 0
        return (getScreenHeight().toLong() * part / total).toInt()
    }

    /**
     * The height that keeps the ratio part / total across the real display width, e.g. a
     * 1920x1080 video across a 1080 px wide screen is 607 px high.
     */
    @JvmStatic
    fun computeDistanceWithPhoneRealWidth(total: Int, part: Int): Int {
        if (total == 0) return 0
        return (getRealScreenWidth().toLong() * part / total).toInt()
    }

    @JvmStatic
    fun setPaddingTop(view: View?, paddingTop: Int) {
        view ?: return
        view.setPadding(view.paddingLeft, paddingTop, view.paddingRight, view.paddingBottom)
    }
}
