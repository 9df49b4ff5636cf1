@file:JvmName("BitmapValidFunKt")

package com.jalvetec.laihuabase.utils

import android.graphics.Bitmap

/**
 * Same check as Bitmap?.isValidate(), called as a function.
 */
fun isValidate(bitmap: Bitmap?): Boolean = bitmap.isValidate()
