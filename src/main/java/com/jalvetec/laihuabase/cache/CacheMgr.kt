/*
 * Builds cache file paths from remote URLs or local paths. getFileLocalId is the shared naming
 * step: it hashes the URL with MD5Tools.convert16 and appends a suffix, and the file, audio and
 * temp-audio path methods join that name to a directory from StorageConstants. The record, poster
 * and team coop paths only join constants or given ids. The only state is the context stored by
 * initCacheMgr.
 */
package com.jalvetec.laihuabase.cache

import android.content.Context
import com.jalvetec.framework.utils.security.MD5Tools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.utils.isLocalPath
import java.io.File

object CacheMgr {

    val TAG: String = CacheMgr::class.java.simpleName
    private var mContext: Context? = null

    fun initCacheMgr(context: Context) {
        mContext = context
    }

    fun getFileLocalId(url: String?, suffix: String = "", ignoreSuffix: Boolean = false): String {
        if (url.isNullOrEmpty()) return ""
        // 获取url的后缀名
        val list: List<String> = url.trim().split(Regex("\\."))
        val id = MD5Tools.convert16(url)
        if (ignoreSuffix) return id
        return "$id.${if (suffix == "") list[list.size - 1] else suffix}"
    }

    /**
     * 获取文件后缀名
     * a.jpg -> jpg
     */
    fun getSuffix(url: String?): String {
        if (url.isNullOrBlank()) return ""
        val list = url.trim().split(Regex("\\."))
        if (list.isEmpty()) return ""
        return list[list.size - 1]
    }

    /**
     * 缓存文件的完整路径
     * path 可以是线上url也可以是路径: /data/jalvetec/cache123.jpg
     * suffix 重新给缓存文件添加后缀，因为可能捕获到了，但是没后缀
     * ignoreSuffix 添加缓存后缀是否忽略源文件的后缀
     */
    fun getFileLocalFilePath(path: String?, suffix: String = "", ignoreSuffix: Boolean = false): String {
        if (path.isNullOrEmpty()) return ""
        // A path already under FILE_CACHE_PATH is returned unchanged, so passing an earlier result
        // back in does not nest it a second time.
        if (path.startsWith(StorageConstants.FILE_CACHE_PATH)) return path
        return StorageConstants.FILE_CACHE_PATH + File.separator + getFileLocalId(path, suffix, ignoreSuffix)
    }

    /**
     * 缓存媒体文件的完整路径
     */
    fun getAudioFilePath(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        // Local paths are used as they are. No separator is added before the id, so
        // AUDIO_CACHE_PATH must end with one.
        if (url.isLocalPath()) return url
        url.trim().split(Regex("\\."))
        return StorageConstants.AUDIO_CACHE_PATH + getFileLocalId(url)
    }

    fun getAudioTempFilePath(url: String?, suffix: String = "aac"): String {
        if (url.isNullOrEmpty()) return ""
        val dir = File(StorageConstants.AUDIO_TEMP_CACHE_PATH)
        // The temp directory is created before the path is returned, so callers can write to it at
        // once. The default suffix "aac" replaces the url's own suffix.
        dir.mkdirs()//创建临时文件夹
        return StorageConstants.AUDIO_TEMP_CACHE_PATH + getFileLocalId(url, suffix)
    }

    fun getRecordFileDir() = StorageConstants.RECORD_CACHE_PATH

    fun getRecordTempFileDir() = StorageConstants.RECORD_TEMP_CACHE_PATH

    fun getRecordFileName(uuid: String): String {
        return MD5Tools.convert16(uuid)
    }

    //数字海报 缓存路径
    fun getPosterPath(id: String): String {
        // The id is appended straight after POSTER_CACHE_PATH, so that constant must end with a
        // separator.
        return "${StorageConstants.POSTER_CACHE_PATH}$id.png"
    }

    //协作初始json的缓存路径
    fun getTeamCoopJsonCacheFile() = "${StorageConstants.MAIN_CACHE_PATH}/team_coop_origin.json"

    val teamCoopJsonCacheFile: String
        /**
         * The JvmName renames the getter, because its default name would clash on the JVM with
         * getTeamCoopJsonCacheFile().
         */
        @JvmName("teamCoopJsonCacheFileOf") get() = getTeamCoopJsonCacheFile()
}
