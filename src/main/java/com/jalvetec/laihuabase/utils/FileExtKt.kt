/*
 * Reads up to the first four bytes of a file. It returns null for a null receiver, a missing file
 * or any exception, and swallows errors on close.
 */
package com.jalvetec.laihuabase.utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * 读取文件头4个字节，文件不存在或读取失败返回null
 */
fun File?.getFileHeadString(): ByteArray? {
    if (this == null || !exists()) return null
    var fos: FileInputStream? = null
    return try {
        fos = FileInputStream(this)
        val head = ByteArray(4)
        // The count returned by read is ignored, so with a two-byte file the last two bytes stay
        // zero.
        fos.read(head, 0, head.size)
        head
    } catch (e: Exception) {
        null
    } finally {
        fos?.let {
            try {
                it.close()
            } catch (e: IOException) {
                null
            }
        }
    }
}

/** Function form of [getFileHeadString]. */
@JvmName("getFileHeadStringOf")
fun getFileHeadString(file: File?): ByteArray? = file.getFileHeadString()
