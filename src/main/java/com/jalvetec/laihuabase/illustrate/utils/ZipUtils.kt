package com.jalvetec.laihuabase.illustrate.utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/** Unpacks template and effect zips. */
object ZipUtils {

    /**
     * Unzips zipPath into targetDir (made if missing) and returns the files written. An entry
     * whose path would leave targetDir is refused with an IOException.
     */
    @Throws(IOException::class)
    fun unzipFile(zipPath: String, targetDir: String): List<File> {
        val target = File(targetDir)
        if (!target.exists() && !target.mkdirs()) throw IOException("can't create $targetDir")
        val root = target.canonicalPath + File.separator
        val files = ArrayList<File>()
        ZipInputStream(FileInputStream(zipPath)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val out = File(target, entry.name)
                if (!out.canonicalPath.startsWith(root) && out.canonicalPath != target.canonicalPath) {
                    throw IOException("zip entry outside target: ${entry.name}")
                }
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                    files.add(out)
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        return files
    }
}
