@file:JvmName("BitmapValidKt")

package com.jalvetec.laihuabase.utils

import android.graphics.Bitmap

/**
 * True for a bitmap that exists, is not recycled and has a size.
 */
fun Bitmap?.isValidate(): Boolean = this != null && !isRecycled && width > 0 && height > 0
