@file:JvmName("DimensionExt")

package com.jalvetec.laihuabase.ext

import android.content.res.Resources

/**
 * dp to whole pixels of the device's density, rounded, e.g. 40f.dpInt.
 */
val Float.dpInt: Int
    @JvmName("dpInt")
    get() = getDpInt()

fun Float.getDpInt(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
