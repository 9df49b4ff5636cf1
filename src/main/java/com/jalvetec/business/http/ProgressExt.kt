package com.jalvetec.business.http

/**
 * Share of the transfer done, from 0 to 1; 0 while the total is unknown.
 */
fun ProgressInfo.getProgress(): Float {
    if (total <= 0L) return 0f
    return (readBytes.toFloat() / total).coerceIn(0f, 1f)
}

@JvmName("progressOf")
fun getProgress(info: ProgressInfo): Float = info.getProgress()
