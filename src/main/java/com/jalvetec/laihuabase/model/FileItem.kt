package com.jalvetec.laihuabase.model

import java.io.File

/**
 * A file or folder of a file list; from names the app it came from ("" = unknown).
 * Natural order (the lists sort with it): folders first, then the most recently changed first,
 * then by name.
 */
data class FileItem(
    val file: File,
    val isDirectory: Boolean,
    var isSelected: Boolean = false,
    var from: String = ""
) : Comparable<FileItem> {

    override fun compareTo(other: FileItem): Int {
        if (isDirectory != other.isDirectory) {
            return if (isDirectory) -1 else 1
        }
        val byTime = other.file.lastModified().compareTo(file.lastModified())
        if (byTime != 0) return byTime
        return file.name.compareTo(other.file.name, true)
    }
}
