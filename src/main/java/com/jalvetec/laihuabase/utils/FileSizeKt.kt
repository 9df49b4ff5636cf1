@file:JvmName("FileSizeKt")

package com.jalvetec.laihuabase.utils

import java.text.DecimalFormat

/**
 * A byte count as text: "512B", "1.5KB", "12.25MB", "1.02GB" (two decimals at most).
 */
fun Long.getFileSize(): String {
    val format = DecimalFormat("0.##")
    return when {
        this < 1024 -> "${this}B"
        this < 1024L * 1024 -> "${format.format(this / 1024.0)}KB"
        this < 1024L * 1024 * 1024 -> "${format.format(this / (1024.0 * 1024))}MB"
        else -> "${format.format(this / (1024.0 * 1024 * 1024))}GB"
    }
}
