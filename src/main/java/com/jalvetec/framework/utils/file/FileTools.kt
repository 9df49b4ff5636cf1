/*
 * Provides file-system helpers for an Android app: deleting, listing, copying, renaming, splitting
 * and saving files, strings, streams and bitmaps, and publishing videos and images to the shared
 * media store. Most helpers live in the companion object, and the few instance methods are reached
 * through the single instance the companion creates eagerly. Most helpers check their arguments
 * first and return false or null rather than throwing; copyVideo, getStringFromFile and
 * copyPPTtoCache instead declare exceptions. Recursive deletion runs through deleteDir, which the
 * delete overloads and the progress-reporting saveToFile also use. Bitmap reads go through the
 * synchronized decodeFile, and media-store writes branch on API level: from Android 10 they use a
 * relative path and a pending flag, and before that an absolute path under external storage.
 */
package com.jalvetec.framework.utils.file

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils

import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.ResourceSingleObserver
import io.reactivex.schedulers.Schedulers

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * The private constructor leaves the companion's instance as the only object, so the instance
 * methods below are always called through it.
 */
class FileTools private constructor() {

    /*删除文件或文件夹*/
    fun deleteFileOrFolder(path: String?): Boolean {
        // Returns false for a null or empty path or a missing file; otherwise it returns the
        // result of File.delete, which removes a directory only when it is already empty.
        return if (path.isNullOrEmpty()) {
            false
        } else {
            val file = File(path)
            if (!file.exists()) {
                false
            } else file.delete()
        }

    }

    /**
     * Returns null only when FormatValidationTools.isEmpty rejects the path. A path that is not a
     * directory yields an empty list. Only direct regular-file children are collected;
     * subdirectories are neither listed nor entered.
     */
    fun getFileList(path: String): ArrayList<File>? {
        if (FormatValidationTools.isEmpty(path)) {
            return null
        }
        val fileList = ArrayList<File>()
        val file = File(path)
        if (file.isDirectory) {
            val names = file.list()
            // File.list returns null when the directory cannot be read, so the list stays empty in
            // that case.
            if (names != null) {
                for (name in names) {
                    val child = File(file, name)
                    if (child.isFile) {
                        fileList.add(child)
                    }
                }
            }
        }
        return fileList
    }

    /**
     * The path must be absolute and end with "/" because ".nomedia" is appended to it directly.
     * For example, "/sdcard/pics/" produces "/sdcard/pics/.nomedia", while "/sdcard/pics" is
     * rejected.
     */
    fun makeNomediaFile(path: String): Boolean {
        if (FormatValidationTools.isEmpty(path)) {
            return false
        }
        if (!path.startsWith("/") || !path.endsWith("/")) {
            return false
        }
        var file = File(path)
        // A regular file at this path cannot hold the marker, so it is refused rather than
        // replaced.
        if (file.isFile) {
            return false
        }

        var created = false
        if (!file.exists()) {
            created = file.mkdirs()
            if (!created) {
                JalvetecLogger.t(tag).d("创建文件夹失败 $path")
                return false
            }
        }
        file = File(path + ".nomedia")
        // An existing marker counts as success, so repeated calls on the same folder keep
        // returning true.
        if (file.exists()) {
            return true
        }
        try {
            created = file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return created
    }

    /**
     * 把文件转换为ByteArray的方法
     */
    fun getByteArrayFromFile(fp: File?): ByteArray? {
        // Returns null for a null, missing or non-regular file, and also when any exception occurs
        // while reading.
        if (fp == null) {
            return null
        }
        if (!fp.exists()) {
            return null
        }
        if (!fp.isFile) {
            return null
        }

        val ba = ByteArray(fp.length().toInt())

        try {
            val fis = FileInputStream(fp)
            try {
                fis.read(ba)
            } finally {
                fis.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return ba
    }

    /**
     * 把ByteArray转存到文件里的方法
     */
    fun saveByteArrayToFile(buf: ByteArray?, fp: File?): Boolean {
        // Creates missing parent folders and the file itself, then writes the buffer. Because
        // FileOutputStream truncates, the file ends up holding exactly buf. Each failed step is
        // logged and returns false.
        if (buf == null || fp == null) {
            return false
        }
        if (fp.isDirectory) {
            return false
        }

        try {
            if (!fp.parentFile.exists()) {
                JalvetecLogger.t(tag).d("父文件不存在，创建它")
                if (!fp.parentFile.mkdirs()) {
                    JalvetecLogger.t(tag).d("创建父文件失败")
                    return false
                }
            }
            if (!fp.exists()) {
                if (!fp.createNewFile()) {
                    JalvetecLogger.t(tag).d("创建文件失败")
                    return false
                }
            }
            val fos = FileOutputStream(fp)
            try {
                fos.write(buf)
                fos.flush()
            } finally {
                fos.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        return true
    }



    companion object {

        /**
         * deleteDir compares child names against this value case-insensitively and leaves any
         * matching entry in place.
         */
        private var OFFLINE_TEMP_FOLDER = "temp"

        private val tag = FileTools::class.java.simpleName

        val instance = FileTools()

        /**
         * JvmName gives this function a distinct JVM name, because the instance property already
         * produces a Java getter called getInstance; Kotlin callers still write getInstance().
         */
        @JvmName("getInstanceOf")
        fun getInstance(): FileTools = instance

        /**
         * outPath names the target file, not a folder. The raw resource stream is handed to the
         * InputStream overload of saveToFile, which closes it once its copy begins.
         */
        fun copyRawToFolder(context: Context, resId: Int, outPath: String): Boolean {
            return saveToFile(context.resources.openRawResource(resId), outPath)
        }

        fun rename(src: File?, dst: File?): Boolean {
            // The result of File.renameTo is returned directly, so a move that cannot be done
            // reports false without throwing.
            return src != null && dst != null && src.renameTo(dst)
        }

        fun rename(src: String, dst: String): Boolean {
            return if (FormatValidationTools.isEmpty(src) || FormatValidationTools.isEmpty(dst)) false else rename(File(src), File(dst))

        }

        /**
         * Recursively deletes the files under path. Failures are logged, not returned, so the
         * caller cannot tell whether anything remained.
         */
        fun clearFolder(path: String) {
            if (FormatValidationTools.isEmpty(path)) {
                JalvetecLogger.t(tag).e("clearFolder不接受空参数")
                return
            }
            val file = File(path)
            if (!file.isDirectory || !file.exists()) {
                return
            }
            val list = file.list()
            // A directory is deleted here only if it is already empty on entry; the loop below
            // then runs zero times.
            if (list.size == 0) {
                file.delete()
            }
            for (i in list.indices) {
                val name = File(file, list[i])
                if (name.isDirectory) {
                    JalvetecLogger.t(tag).d("${name.absolutePath}是文件夹")
                    FileTools.clearFolder(name.absolutePath)
                } else {
                    if (!name.delete()) {
                        JalvetecLogger.t(tag).e(String.format("删除文件失败:$file/${list[i]}"))
                    }
                }
            }
        }

        /**
         * Unlike the String overload, this one never deletes dir itself. Subdirectories are passed
         * to the String overload, so a subdirectory that is empty when it is reached is removed. A
         * null listing is skipped by the safe call.
         */
        fun clearFolder(dir: File) {
            if (dir.isDirectory) {
                dir.list()?.forEachIndexed { index, s ->
                    val file = File(dir, s)
                    if (file.isDirectory) {
                        clearFolder(file.absolutePath)
                    } else {
                        if (!file.delete()) {
                            JalvetecLogger.t(tag).e(String.format("删除文件失败:$dir/${s}"))
                        }
                    }
                }
            }
        }

        fun copyFile(src: String, dst: String): Boolean {
            return !FormatValidationTools.isEmpty(src) && !FormatValidationTools.isEmpty(dst) && copyFile(File(src), File(dst))
        }

        fun copyFile(src: File?, dst: File?): Boolean {
            // Directories are rejected on either side, so this copies only single files. The
            // destination's parent folders are created when they are missing.
            if (src == null || dst == null || src.isDirectory || dst.isDirectory) return false
            //源文件是否存在
            if (!src.exists()) {
                return false
            }
            //目标目录是否创建
            if (!dst.parentFile.exists() && !dst.parentFile.mkdirs()) {
                return false
            }
            // Returning early when both paths are the same is needed because opening a
            // FileOutputStream on the source would truncate it before anything was read.
            if (src.absolutePath == dst.absolutePath) {
                return true
            }
            try {
                // use closes both streams even when copyTo throws. Any existing destination is
                // overwritten.
                FileInputStream(src).use { inputStream ->
                    FileOutputStream(dst).use { inputStream.copyTo(it) }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            return true
        }

        /**
         * 复制视频
         */
        @Throws(IOException::class)
        fun copyVideo(src: String?, dst: String?, context: Context): Uri? {
            // Copies a local video into the shared media store under a fixed DCIM subfolder and
            // returns the new content Uri, or null. The source file's name becomes both the title
            // and the display name.
            if (src.isNullOrEmpty() || dst.isNullOrEmpty()) {
                return null
            }
            val file = File(src)
            //源文件是否存在
            if (!file.exists() || !file.isFile) {
                return null
            }
            val contentResolver = context.contentResolver
            val title = file.name
            var insertUri: Uri?
            val values = ContentValues()
            // From Android 10, the row is inserted with RELATIVE_PATH and IS_PENDING set to 1,
            // which hides the entry from other apps until the bytes are written. The flag is
            // cleared after the copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //>= 10
                //涉及到更新，则直接使用相对路径
                //android 10 之前无法使用relative_path列，该列在android 10才添加
                val relativePath = "${Environment.DIRECTORY_DCIM}/JalvetecVideo"
                values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath)
                values.put(MediaStore.Video.Media.TITLE, title)
                values.put(MediaStore.Video.Media.DISPLAY_NAME, title)
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // DATE_ADDED is stored in seconds, while DATE_TAKEN below is stored in
                // milliseconds, following the MediaStore column conventions.
                values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                //实时更新拍摄或录制的时间
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
                //更新待处理文件的状态
                values.put(MediaStore.Video.Media.IS_PENDING, 1)
                // The non-null assertion means an insert that yields null throws here instead of
                // reaching the null check below.
                insertUri = contentResolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)!!
            } else {
                //<10
                // 绝对路径
                val externalDir = Environment.getExternalStorageDirectory()
                // The folder is DCIM/JalvetecVideo under the external storage root. mkdir creates
                // only this last level.
                val path = "${externalDir.absolutePath}${File.separator}${Environment.DIRECTORY_DCIM}/JalvetecVideo"
                val saveDir = File(path)
                //判断路径存在否
                if (!saveDir.exists()) {
                    //创建文件夹
                    saveDir.mkdir()
                }
                // Before Android 10, an empty placeholder file is created at the target path and
                // its absolute path goes into the DATA column, so the inserted row and the
                // descriptor opened later refer to that file.
                val file = File(path, title)
                //判断文件存在与否
                if (!file.exists()) {
                    //创建文件
                    file.createNewFile()
                }
                values.put(MediaStore.Video.Media.TITLE, title)
                values.put(MediaStore.Video.Media.DISPLAY_NAME, title)
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                //files.absoluteFile是Video文件夹下面设定的文件名字，将uri指定在这个文件夹中
                values.put(MediaStore.Video.Media.DATA, file.absolutePath)
                insertUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            }
            if (insertUri == null) {
                return null
            }
            try {
                // Writes through the descriptor the resolver returns for the new row, copying in 8
                // KiB chunks until read returns -1 at end of stream.
                val parcelFile = contentResolver.openFileDescriptor(insertUri, "w")
                parcelFile!!.use { pfd ->
                    FileOutputStream(pfd.fileDescriptor).use { fos ->
                        FileInputStream(src).use { fis ->
                            val buffer = ByteArray(8 * 1024)
                            var len = fis.read(buffer)
                            while (len > 0) {
                                fos.write(buffer, 0, len)
                                len = fis.read(buffer)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            // Setting IS_PENDING back to 0 publishes the finished entry; values is cleared first
            // so that only this column is updated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                contentResolver.update(insertUri!!, values, null, null)
            }
            return insertUri
        }


        /**
         * 把传入文件切割成多个文件
         * @param blockSize 最大文件块，单位为MB
         */
        fun cutFile(src: File?, fileBlockParentPath: String, blockSize: Int = 5): List<File>? {
            // Splits src into chunks of at most blockSize * FkConstants.MB bytes. Each chunk is
            // written to fileBlockParentPath as "<name without extension>-<index>", and the chunk
            // files are returned in order. With blockSize 5, a file whose length is at most 5 *
            // FkConstants.MB comes back as a one-element list holding src itself, uncopied.
            if (src == null) return null
            //源文件是否存在
            if (!src.exists()) {
                return null
            }
            //文件夹不允许操作
            if (src.isDirectory) return null
            if (src.length() <= blockSize * FkConstants.MB) {
                return mutableListOf(src)
            }
            if (!File(fileBlockParentPath).exists() && !File(fileBlockParentPath).mkdirs()) {
                return null
            }
            // One buffer is reused for every block; each chunk writes only the first len bytes
            // that the latest read filled.
            val maxBlockByteArray = ByteArray(blockSize * FkConstants.MB.toInt())
            var fileName = src.name
            // Only the last extension is removed: "clip.final.mp4" gives chunks "clip.final-0",
            // "clip.final-1" and so on, and a name with no dot is used whole.
            val pointIndex = fileName.lastIndexOf('.')
            if (pointIndex >= 0) {
                fileName = fileName.substring(0, pointIndex)
            }
            val result = mutableListOf<File>()
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(src)
                var index = 0
                var len = fis.read(maxBlockByteArray)
                while (len != -1) {
                    val fileBlock = File("${fileBlockParentPath}/${fileName}-${index}")
                    FileOutputStream(fileBlock).use { fos ->
                        fos.write(maxBlockByteArray, 0, len)
                    }
                    index++
                    result.add(fileBlock)
                    len = fis.read(maxBlockByteArray)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    fis?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return result
        }

        fun deleteDir(dirPath: String): Boolean {
            if (FormatValidationTools.isEmpty(dirPath)) {
                return false
            }
            val dir = File(dirPath)
            return deleteDir(dir)
        }

        /**
         * Although it is named delete, this goes through deleteDir, so directories are removed
         * recursively and entries named like OFFLINE_TEMP_FOLDER are kept.
         */
        fun delete(file: File): Boolean {
            return deleteDir(file)
        }
        fun delete(filePath: String): Boolean {
            return deleteDir(filePath)
        }

        /**
         * Returns false for a null or missing path. A regular file is deleted directly; a
         * directory is emptied recursively and then deleted.
         */
        fun deleteDir(dir: File?): Boolean {
            if (dir == null) {
                return false
            }
            if (!dir.exists()) {
                return false
            }
            if (dir.isFile) {
                return dir.delete()
            }
            // 目录
            return if (dir.isDirectory) {
                // Skipped children stay behind, so the later dir.delete fails on a non-empty
                // folder. For example, a folder holding a.txt and Temp loses a.txt, keeps Temp,
                // and the call returns false. The skip applies at every depth. The && means
                // dir.delete is attempted only when every removable child went.
                var result = true
                dir.listFiles().forEach {
                    if (!LhStringUtils.equalsIgnoreCase(OFFLINE_TEMP_FOLDER, it.name)) {
                        if (!deleteDir(it)) result = false
                    }
                }
                // 删除目录
                result && dir.delete()
            } else {
                // 删除目录
                dir.delete()
            }
        }

        fun saveToFile(str: String, path: String): Boolean {
            // Empty strings are rejected, so this overload cannot create an empty file.
            if (FormatValidationTools.isEmpty(str) || FormatValidationTools.isEmpty(path)) {
                return false
            }

            var ret = false
            var fos: FileOutputStream? = null
            try {
                val file = File(path)
                if (file.isDirectory) {
                    return false
                }
                val dirReady = if (file.parentFile.exists()) {
                    true
                } else {
                    file.parentFile.mkdirs()
                }
                fos = FileOutputStream(file)
                // toByteArray encodes in UTF-8, Kotlin's default, and the FileOutputStream
                // replaces any earlier content.
                fos.write(str.toByteArray())
                fos.flush()
                // ret becomes dirReady only after the write succeeds; a missing parent that mkdirs
                // could not create makes the FileOutputStream constructor throw first.
                ret = dirReady
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

            return ret
        }

        fun saveToFile(input: InputStream?, path: String): Boolean {
            if (input == null) {
                return false
            }
            if (FormatValidationTools.isEmpty(path)) {
                return false
            }
            val file = File(path)
            if (file.isDirectory) {
                return false
            }
            if (!file.parentFile.exists()) {
                if (!file.parentFile.mkdirs()) {
                    return false
                }
            }

            // Once the try block is entered, the finally below closes input whether the copy
            // succeeds or not, including the early return when createNewFile fails.
            var ret = false
            var fos: FileOutputStream? = null
            var bis: BufferedInputStream? = null
            try {
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        return false
                    }
                }
                fos = FileOutputStream(file)
                bis = BufferedInputStream(input)
                bis.use {
                    it.copyTo(fos)
                }
                ret = true
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    fos?.close()
                    bis?.close()
                    input.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return ret
        }

        /**
         * Works like the plain stream overload but reports progress. After each chunk, progress
         * gets the bytes written so far and total, both as floats. total is passed through as
         * given, and the callback runs on the calling thread.
         */
        fun saveToFile(input: InputStream?, path: String, total: Long, progress: (Float, Float) -> Unit): Boolean {
            if (input == null) {
                return false
            }
            if (FormatValidationTools.isEmpty(path)) {
                return false
            }
            val file = File(path)
            if (file.isDirectory) {
                return false
            }
            if (!file.parentFile.exists()) {
                if (!file.parentFile.mkdirs()) {
                    return false
                }
            }

            var ret = false
            var fos: FileOutputStream? = null
            var bufferedInput: BufferedInputStream? = null
            try {
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        return false
                    }
                }
                fos = FileOutputStream(file)
                var downloadSize = 0L
                bufferedInput = BufferedInputStream(input)
                bufferedInput.use { bis ->
                    var read: Int
                    val buff = ByteArray(8192)
                    read = bis.read(buff)
                    while (read >= 0) {
                        fos.write(buff, 0, read)
                        downloadSize += read
                        read = bis.read(buff)
                        // The callback runs after the next read. With total 20000 and reads of
                        // 8192, 8192 and 3616 bytes, it receives 8192, 16384 and 20000, and the
                        // last call comes just before read returns -1.
                        progress(downloadSize.toFloat(), total.toFloat())
                    }
                }
                ret = true
            } catch (e: IOException) {
                e.printStackTrace()
                // On an I/O failure, the partly written file is removed so that a truncated
                // download is not left behind.
                FileTools.delete(file)
            } finally {
                try {
                    fos?.close()
                    bufferedInput?.close()
                    input.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return ret
        }

        @Throws(Exception::class)
        private fun convertStreamToString(input: InputStream): String {
            // Appends "\n" after every line, so "\r\n" endings become "\n" and a trailing newline
            // is added even if the input lacked one. An empty stream yields "". InputStreamReader
            // uses the platform default charset.
            val reader = BufferedReader(InputStreamReader(input))
            val outStr = reader.lineSequence().fold(StringBuilder()) { acc, unit ->
                acc.append(unit).append("\n")
            }
            reader.close()
            return outStr.toString()
        }

        /**
         * 把文件内容转换为字符串
         */
        @Throws(Exception::class)
        fun getStringFromFile(filePath: String?): String? {
            // Returns null for an empty path or for a file that is missing, a directory or
            // unreadable. Read errors propagate as the declared exception.
            if (FormatValidationTools.isEmpty(filePath)) {
                return null
            }
            val file = File(filePath)
            if (!file.exists() || file.isDirectory || !file.canRead()) {
                return null
            }
            val fis = FileInputStream(file)
            val ret = convertStreamToString(fis)
            fis.close()
            return ret
        }

        fun saveImageToGallery(context: Context, bmp: Bitmap, folder: String) {
            // Three-argument calls resolve here, because Kotlin prefers the overload that needs no
            // default arguments.
            saveImageToGallery(context, bmp, folder, {})
        }

        /**
         * Encodes bmp as PNG into folder on an io thread under a millisecond-timestamp name, then
         * on the main thread inserts it into MediaStore images, broadcasts a scan request and
         * calls success. mkdir creates only the last folder level.
         */
        fun saveImageToGallery(context: Context, bmp: Bitmap, folder: String, success: () -> Unit = {}) {
            val file = File(folder)
            if (!file.exists()) {
                file.mkdir()
            }
            val fileName = "${System.currentTimeMillis()}${FkConstants.PNG}"
            // An exception thrown inside create is routed to onError, so a failed write skips the
            // gallery insert and success is never called.
            Single.create<File> {
                val f = File(file, fileName)
                FileOutputStream(f).use { fos ->
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                }
                it.onSuccess(f)
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResourceSingleObserver<File>() {
                        override fun onSuccess(file: File) {
                            try {
                                MediaStore.Images.Media.insertImage(context.contentResolver, file.absolutePath, fileName, null)
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            }
                            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.path)))
                            success()
                            dispose()
                        }

                        // Errors are swallowed; the observer is only disposed.
                        override fun onError(e: Throwable) {
                            dispose()
                        }
                    })
        }

        fun saveToFile(bitmap: Bitmap, absolutePath: String) {
            // Does nothing when ImageUtils.isValidateBitmap rejects the bitmap or the path is
            // empty. Missing parent folders are created.
            if (ImageUtils.isValidateBitmap(bitmap) && !TextUtils.isEmpty(absolutePath)) {
                val file = File(absolutePath)
                val parentFile = file.parentFile
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
                //文件存在时候，先删除，然后重新生成
                if (file.exists()) {
                    file.delete()
                }

                var fos: FileOutputStream? = null
                try {
                    fos = FileOutputStream(file)
                    //根据待保存文件名称的后缀，来确定输出的格式。
                    if (absolutePath.toLowerCase().endsWith("png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    } else if (absolutePath.toLowerCase().endsWith("webp")) {
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, fos)
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                    }
                    fos.flush()
                    fos.close()
                } catch (e: Exception) {
                    // The stream is flushed and closed again here because an exception may have
                    // skipped the normal close above.
                    e.printStackTrace()
                    try {
                        fos?.flush()
                        fos?.close()
                    } catch (e1: IOException) {
                        e1.printStackTrace()
                    }
                }

            }
        }

        /**
         * 把文件描述符中的内容复制到缓存文件，缓存文件无法删除时抛出IOException
         */
        @Throws(IOException::class)
        fun copyPPTtoCache(fileDescriptor: FileDescriptor, filePath: String) {
            // Replaces whatever is at filePath with the bytes read from the descriptor. If an old
            // file exists but cannot be deleted, an IOException is thrown before any copying
            // starts.
            val file = File(filePath)
            if (file.exists()){
                if(!file.delete()){
                    throw IOException("PPT缓存删除出错")
                }else{
                    file.createNewFile()
                }
            }
            FileInputStream(fileDescriptor).use { inputStream ->
                FileOutputStream(file).use { inputStream.copyTo(it) }
            }
        }

        fun getStringFromAssets(context: Context, name: String): String {
            // Reads the whole asset as UTF-8, the default for bufferedReader. A missing asset
            // makes AssetManager.open throw.
            return context.assets.open(name)
                    .bufferedReader()
                    .use { it.readText() }
        }

        fun exists(svgCacheFile: String?): Boolean {
            // An empty name returns false without touching the file system.
            if(FormatValidationTools.isEmpty(svgCacheFile)){
                return false
            }
            return File(svgCacheFile).exists()
        }

        /**
         * 从file中获取bitmap
         */
        fun getBitmapFromFile(url: String): Bitmap? {
            // Returns null when the file is absent. A zero-length file is deleted and also gives
            // null.
            val file = File(url)
            if (file.exists()) {
                if (file.length() <= 0) {
                    FileTools.deleteDir(file)
                    return null
                }
                // Touching the modification time on every successful lookup makes the timestamp
                // record the last read rather than the last write.
                file.setLastModified(System.currentTimeMillis())
                return decodeFile(file.toString())
            }
            return null
        }

        /**
         * 获取文件头信息
         * @param url 文件路径
         */
        fun getFileHeader(url: String): ByteArray? {
            // Returns null when the file is absent; otherwise it returns the result of the
            // File.getFileHeader extension.
            val file = File(url)
            if (file.exists()) {
                return file.getFileHeader()
            }
            return null
        }

        private fun decodeFile(path: String): Bitmap? {
            return decodeFile(path, null)
        }

        /**
         * Synchronized on the companion object, so only one decode runs at a time across all
         * callers. An OutOfMemoryError becomes null, as does a file BitmapFactory cannot decode.
         */
        @Synchronized
        private fun decodeFile(path: String, opts: BitmapFactory.Options?): Bitmap? {
            val bitmap: Bitmap?
            bitmap = try {
                if (opts != null) {
                    BitmapFactory.decodeFile(path, opts)
                } else {
                    BitmapFactory.decodeFile(path)
                }
            } catch (e: OutOfMemoryError) {
                null
            }

            return bitmap
        }
    }
}
