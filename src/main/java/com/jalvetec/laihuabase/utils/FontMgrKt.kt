/*
 * Maps a font URL to its local cache path, loads a Typeface from a file without throwing, and
 * turns alignment words into Layout.Alignment.
 */
@file:JvmName("FontMgrKt")

package com.jalvetec.laihuabase.utils

import android.graphics.Typeface
import android.text.Layout

import com.jalvetec.framework.utils.getReal
import com.jalvetec.framework.utils.hashKeyForDisk
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.xlog.JalvetecLogger

/**
 * A null URL gives an empty path; otherwise the last '/'-separated segment and a hashed name
 * ending in .ttf go to getReal, and the result is appended to FONT_CACHE_PATH.
 */
fun getFontCachePath(url: String?): String {
    return url?.let {
        val u = "${url.hashKeyForDisk()}.ttf"
        val online = url.split("/").getSafe(url.split("/").lastIndex)
        return "${StorageConstants.FONT_CACHE_PATH}${getReal(online, u)}"
    } ?: ""
}

@JvmName("getFontCachePathOf")
fun String?.getFontCachePath(): String = getFontCachePath(this)

@JvmName("getTypeFaceOf")
fun String.getTypeFace(): Typeface? = getTypeFace(this)

fun getTypeFace(path: String): Typeface? {
    // createFromFile throws when the file is missing or not a font; that is logged and turned into
    // null.
    return try {
        Typeface.createFromFile(path)
    } catch (e: Exception) {
        JalvetecLogger.t("getTypeFace")
        JalvetecLogger.d("failed $e ")
        null
    }
}

/**
 * Matching is case-sensitive: "left" and any other word, such as "Center", give ALIGN_NORMAL.
 */
fun String.matchAlign(): Layout.Alignment {
    return when (this) {
        "center" -> {
            Layout.Alignment.ALIGN_CENTER
        }
        "left" -> {
            Layout.Alignment.ALIGN_NORMAL
        }
        "right" -> {
            Layout.Alignment.ALIGN_OPPOSITE
        }
        else -> Layout.Alignment.ALIGN_NORMAL
    }
}
