package com.jalvetec.laihuabase.http.cache

import com.jalvetec.framework.utils.Utils
import java.io.File

/**
 * Folder where answers of the server are cached, and its size for the settings screen.
 */
object ApiCacheMgr {

    private const val DIR_NAME = "api_cache"

    fun getApiCacheDir(): File = File(Utils.getApplication().cacheDir, DIR_NAME)

    /**
     * Size of the cache folder in MB, 0 when it does not exist.
     */
    fun getApiCacheSize(): Float {
        val dir = getApiCacheDir()
        if (!dir.exists()) return 0f
        val bytes = dir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
        return bytes / (1024f * 1024f)
    }
}
