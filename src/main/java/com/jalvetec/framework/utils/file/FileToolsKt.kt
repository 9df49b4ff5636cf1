/*
 * Offers file helpers on plain paths: clearing a folder's entries, deleting one file, testing that
 * a path exists, and reading the first bytes of a file. Unpacks a zip archive into a folder while
 * reporting percent progress, and sums the sizes of its entries. Copies a video file into the
 * device's video gallery through MediaStore, with one branch for Android Q and later and one for
 * older releases, then deletes the source. Also tells the media scanner about new files, and
 * converts or writes bitmaps.
 */
package com.jalvetec.framework.utils.file

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.jalvetec.xlog.JalvetecLogger

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Evaluated once, when the file's top-level values are first used; the pre-Q save branch and the
 * path returned by the gallery save both use it.
 */
val VIDEO_SAVE_GALLERY_PATH = Environment.getExternalStorageDirectory().absolutePath +
        File.separator + Environment.DIRECTORY_DCIM + File.separator + "JalvetecVideo"

/**
 * Deletes only the direct children of the folder; a child folder that still holds files is not
 * removed, because File.delete fails on it. When ignoreHidefile is true, names starting with "."
 * are kept.
 */
fun clearFolder(path: String?, ignoreHidefile: Boolean = false) {
    path ?: return
    val folderFile = File(path)
    if (!folderFile.isDirectory) return

    val list = folderFile.list() ?: return
    for (item in list) {
        if (item.startsWith(".") && ignoreHidefile) continue
        val file = File(folderFile, item)
        file.delete()
    }
}

/**
 * Returns true only when the path exists and File.delete succeeds, so a folder that still holds
 * files gives false.
 */
fun deleteFileOrFolder(path: String?): Boolean {
    if (path.isNullOrEmpty()) {
        return false
    }

    val checkFile = File(path)
    if (checkFile.exists()) {
        val delete = checkFile.delete()
        if (delete) {
            return true
        }
    }
    return false
}

/**
 * Sizes are first summed with ZipFile so that progress can be a percent; if that pass throws,
 * total stays 0 and only 0 and 100 are reported.
 */
@Throws(IOException::class)
fun deCompressFile(archive: String?, decompressDir: String, progress: (Int) -> Unit): Boolean {
    val fis = FileInputStream(archive)
    val checksum = CheckedInputStream(fis, CRC32())
    val zis = ZipInputStream(checksum)
    var buffis: BufferedInputStream? = null
    try {
        var count: Int
        var pos: Long = 0
        var total: Long = 0
        try {
            val zf = ZipFile(archive!!)
            val e = zf.entries()
            while (e.hasMoreElements()) {
                val entry = e.nextElement()
                val size = entry.size
                total += size
            }
            zf.close()
        } catch (e: IOException) {
            total = 0
        }
        progress(0)
        buffis = BufferedInputStream(zis)
        // Entries must stay inside the target folder
        val destRoot = File(decompressDir).canonicalPath + File.separator
        var entry: ZipEntry? = zis.nextEntry

        while (entry != null) {
            val filepath = entry.name
            // An entry named "../x" resolves outside destRoot and is skipped without being
            // written.
            if (!File("$decompressDir/$filepath").canonicalPath.startsWith(destRoot)) {
                entry = zis.nextEntry
                continue
            }
            if (entry.isDirectory) {
                val fileDire = File("$decompressDir/$filepath")
                if (!fileDire.exists()) {
                    fileDire.mkdirs()
                }
            } else {
                // Parent folders are created first, because a file entry can come before its
                // folder entry or have none.
                File("$decompressDir/$filepath").parentFile?.mkdirs()
                val fos = FileOutputStream("$decompressDir/$filepath")
                val dest = BufferedOutputStream(fos)

                try {
                    val data = ByteArray(5 * 1024)
                    // Reads from buffis, which wraps zis, so each read stops at the end of the
                    // current entry.
                    while (buffis.read(data).also { count = it } != -1) {
                        pos += count.toLong()
                        dest.write(data, 0, count)
                    }
                    // Reported once per file entry: with total 1000 and 250 bytes written so far,
                    // progress gets 25.
                    if (total > 0) {
                        progress(((pos * 100) / total).toInt())
                    }

                } catch (e: Exception) {
                    JalvetecLogger.e(e.toString())
                    return false
                } finally {
                    dest.close()
                }
            }
            entry = zis.nextEntry
        }
        progress(100)
        return true
    } catch (e: Exception) {
        JalvetecLogger.e(e.toString())
        return false
    } finally {
        buffis?.close()
        fis.close()
        checksum.close()
        zis.close()
    }
}

/**
 * Sums the uncompressed sizes the archive lists for its entries; returns 0 if the archive cannot
 * be opened.
 */
fun getZipSize(filePath: String): Long {
    var total: Long = 0
    try {
        val zf = ZipFile(filePath)
        val e = zf.entries()
        while (e.hasMoreElements()) {
            val entry = e.nextElement()
            val size = entry.size
            total += size
        }
        zf.close()
    } catch (e: IOException) {
        total = 0
    }
    return total
}

fun saveVideoToGallery(srcPath: String?, dstFileName: String?, context: Context): Pair<Uri, String>? {
    if (srcPath.isNullOrEmpty())
        return null
    return saveVideoToGallery(File(srcPath), dstFileName, context)
}

fun saveVideoToGallery(srcFile: File?, dstFileName: String?, context: Context): Pair<Uri, String>? {
    if (srcFile == null || !srcFile.exists() || !srcFile.isFile)
        return null

    // A timestamp in seconds is always appended: "clip.mp4" at second 1234 becomes "clip1234" and
    // null becomes "JalveTecVideo1234". Every ".mp4" in the name is removed, not only the last
    // one.
    val destFileName = when {
        dstFileName.isNullOrEmpty() -> "JalveTecVideo${System.currentTimeMillis() / 1000}"
        dstFileName.endsWith(".mp4") -> dstFileName.replace(".mp4", "") + (System.currentTimeMillis() / 1000)
        else -> "$dstFileName${System.currentTimeMillis() / 1000}"
    }
    return saveVideoToGalleryNonNull(srcFile, destFileName, context)
}

private fun saveVideoToGalleryNonNull(src: File, fileName: String, context: Context): Pair<Uri, String>? {
    val contentResolver = context.contentResolver
    val values = ContentValues()
    // From Q on, the row is inserted with IS_PENDING set to 1, which keeps it hidden until the
    // copy is done.
    val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            "${Environment.DIRECTORY_DCIM}/JalvetecVideo"
        )
        values.put(MediaStore.MediaColumns.TITLE, fileName)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        // Here a null result from insert throws instead of reaching the null check below.
        contentResolver.insert(
            MediaStore.Video.Media.getContentUri("external_primary"),
            values
        )!!
    } else {
        val path = VIDEO_SAVE_GALLERY_PATH
        val dir = File(path)
        if (!dir.exists() && !dir.mkdirs()) {
            return null
        }
        // Before Q the empty file is created with the ".mp4" extension, at the path DATA points
        // to.
        val targetFile = File(path, "$fileName.mp4")
        // An existing file with the same name is reused as it is.
        if (!targetFile.exists() && !targetFile.createNewFile()) {
            return null
        }
        values.put(MediaStore.MediaColumns.TITLE, fileName)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        values.put(MediaStore.MediaColumns.DATA, targetFile.absolutePath)
        contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    }
    if (uri == null) {
        return null
    }

    try {
        // Opened in "w" mode, so the copy writes into the MediaStore item itself.
        val pdf = contentResolver.openFileDescriptor(uri, "w")
        pdf.use {
            FileOutputStream(pdf?.fileDescriptor).use { out ->
                FileInputStream(src).use { fileInputStream ->
                    val data = ByteArray(1024 * 8)
                    var count = fileInputStream.read(data)
                    while (count > 0) {
                        out.write(data, 0, count)
                        count = fileInputStream.read(data)
                    }
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
    // Clearing IS_PENDING makes the item visible to other apps; the pre-Q row never had the flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        contentResolver.update(uri, values, null, null)
    }
    // The copy acts as a move, because the source file is deleted after a successful write.
    src.delete()
    return Pair(uri, "$VIDEO_SAVE_GALLERY_PATH/$fileName" + ".mp4")
}


/**
 * @param  [url] 必须是绝对路径
 */
fun isExistFile(url: String?): Boolean {
    // A blank string counts as no file, so File is never built from whitespace.
    if (url.isNullOrBlank()) {
        return false
    }
    return File(url).exists()
}

/**
 * @param  [url] 必须是绝对路径
 */
fun isExistRegularFile(url: String?): Boolean {
    if (url.isNullOrBlank()) {
        return false
    }
    // True only for a regular file, so a folder at that path gives false.
    return File(url).run {
        exists() && isFile
    }
}

/** Receiver forms of [isExistFile] and [isExistRegularFile]. */
@JvmName("isExistFileOf")
fun String?.isExistFile(): Boolean = isExistFile(this)

/**
 * The JvmName values keep these receiver forms from clashing, on the JVM, with the functions of
 * the same name that take a String? parameter.
 */
@JvmName("isExistRegularFileOf")
fun String?.isExistRegularFile(): Boolean = isExistRegularFile(this)

/**
 * 通知图库多媒体扫描
 */
fun Context.notifyGallery(it: String) {
    val file = File(it)
    val uri = Uri.fromFile(file)
    sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri))
}

fun Context.notifyGallery(uri: Uri?) {
    // A null Uri sends nothing.
    uri ?: return
    sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri))
}

fun Bitmap.convertTransparentTo(color: Int): Bitmap {
    // RGB_565 has no alpha channel, so pixels the source leaves transparent show the color filled
    // in by eraseColor.
    val newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
    newBitmap.eraseColor(color)
    val canvas = Canvas(newBitmap)
    canvas.drawBitmap(this, 0f, 0f, null)

    return newBitmap
}

/**
 * PNG is lossless, so the quality value 100 has no effect; an exception during compress becomes
 * false.
 */
fun Bitmap.fillOutputStream(o: OutputStream) = try {
    compress(Bitmap.CompressFormat.PNG, 100, o)
} catch (e: Exception) {
    false
}

fun File.listFilesSafe(): Array<File> {
    // listFiles gives null for a path that is not a folder or cannot be read, and that also
    // becomes an empty array.
    return if (exists()) listFiles() ?: emptyArray() else emptyArray()
}


/**
 * Null for a null path, for a file that cannot be decoded, or when decoding throws.
 */
fun readFile(url: String?): Bitmap? = try {
    url?.let { BitmapFactory.decodeFile(it) }
} catch (e: Exception) {
    null
}

/** 读取文件头 */
fun File.getFileHeader(): ByteArray? {
    // Reads only the first four bytes, which is enough to compare against a format signature.
    val headerLength = 4
    var stream: FileInputStream? = null
    try {
        stream = FileInputStream(this)
        val bytes = ByteArray(headerLength)
        // If the file is shorter than four bytes, the rest of the array stays zero and the array
        // is still returned.
        stream.read(bytes, 0, headerLength)
        return bytes
    } catch (e: Exception) {
    } finally {
        try {
            if (stream != null) {
                stream.close()
            }
        } catch (e: IOException) {
        }
    }
    // Reached only when opening or reading throws.
    return null
}
