package com.jalvetec.laihuabase.model

import java.io.File

/** A file or folder of a file list; from names the app it came from ("" = unknown). */
data class FileItem(
    val file: File,
    val isDirectory: Boolean,
    var isSelected: Boolean = false,
    var from: String = ""
)
