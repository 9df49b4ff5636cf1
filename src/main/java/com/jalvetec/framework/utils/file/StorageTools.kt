package com.jalvetec.framework.utils.file

import java.io.File

object StorageTools {

    /**
     * Total size of the files under dir (or of the file itself) in MB (1024 * 1024 bytes).
     */
    @JvmStatic
    fun getFileDirectoryTotalMB(dir: File?): Float = getTotalBytes(dir) / (1024f * 1024f)

    @JvmStatic
    fun getTotalBytes(file: File?): Long {
        if (file == null || !file.exists()) return 0L
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { getTotalBytes(it) } ?: 0L
    }
}
