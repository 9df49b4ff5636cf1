package com.jalvetec.imgselector.tools

import android.content.Context
import java.io.File

/** Where the picker keeps its compressed copies, and their clean-up. */
object PictureFileUtils {
    private const val CACHE_DIR = "picture_selector"

    @JvmStatic
    fun getDiskCacheDir(context: Context): File =
        File(context.cacheDir, CACHE_DIR).apply { if (!exists()) mkdirs() }

    /** Deletes the picker's cached files (compressed copies). */
    @JvmStatic
    fun deleteCacheDirFile(context: Context) {
        getDiskCacheDir(context).listFiles()?.forEach { it.deleteRecursively() }
    }
}
