package com.jalvetec.framework.utils.security

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object MD5Tools {

    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * MD5 of the text's UTF-8 bytes as 32 lower-case hex digits.
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class)
    fun getStringMd5(str: String): String {
        val digest = MessageDigest.getInstance("MD5")
        return toHex(digest.digest(str.toByteArray(Charsets.UTF_8)))
    }

    /**
     * 32 hex digit MD5 of the text; "" if MD5 is unavailable.
     */
    @JvmStatic
    fun convert32(str: String?): String {
        return try {
            getStringMd5(str ?: "")
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }

    /**
     * The short MD5 form: the middle 16 of the 32 hex digits (8 until 24).
     */
    @JvmStatic
    fun convert16(str: String?): String {
        val md5 = convert32(str)
        return if (md5.length == 32) md5.substring(8, 24) else md5
    }

    /**
     * 32 hex digit MD5 of the file's content, null when it can't be read.
     */
    @JvmStatic
    fun getFileMD5(path: String?): String? {
        if (path.isNullOrEmpty()) return null
        val file = File(path)
        if (!file.isFile) return null
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            toHex(digest.digest())
        } catch (e: IOException) {
            null
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }

    private fun toHex(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        bytes.forEachIndexed { i, b ->
            val v = b.toInt() and 0xff
            out[i * 2] = HEX[v ushr 4]
            out[i * 2 + 1] = HEX[v and 0x0f]
        }
        return String(out)
    }
}
