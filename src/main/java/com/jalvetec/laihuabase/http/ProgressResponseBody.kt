/*
 * Wraps a response body so each read through source() adds to a running byte count and calls the
 * listener with that count, contentLength() and whether that read reached the end.
 */
package com.jalvetec.laihuabase.http

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/**
 * Wraps a response body and reports to [listener] how much of it has been read.
 */
class ProgressResponseBody(
    private val responseBody: ResponseBody?,
    private val listener: ProgressListener
) : ResponseBody() {

    private val bufferedSource: BufferedSource by lazy {
        // A null body becomes an empty Buffer, so the first read returns -1 and reports 0 bytes of
        // a total of 0 as done.
        val source = responseBody?.source() ?: Buffer()
        Okio.buffer(object : ForwardingSource(source) {
            private var totalRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                if (read != -1L) totalRead += read
                listener.onProgress(totalRead, contentLength(), read == -1L)
                return read
            }
        })
    }

    override fun contentType(): MediaType? = responseBody?.contentType()

    override fun contentLength(): Long = responseBody?.contentLength() ?: 0L

    override fun source(): BufferedSource = bufferedSource
}
