@file:JvmName("FileSizeFunKt")

package com.jalvetec.laihuabase.utils

/**
 * Same text as Long.getFileSize(), called as a function.
 */
fun getFileSize(size: Long): String = size.getFileSize()
