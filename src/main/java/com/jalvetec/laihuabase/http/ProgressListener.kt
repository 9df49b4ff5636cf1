package com.jalvetec.laihuabase.http

/**
 * Reports download progress of a ProgressResponseBody: bytes read so far, total (-1 if unknown)
 * and whether the body is read to its end.
 */
interface ProgressListener {
    fun onProgress(readBytes: Long, total: Long, done: Boolean)
}
