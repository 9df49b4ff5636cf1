/*
 * Wraps another OkHttp request body and reports upload progress while it is written. The content
 * type and length come unchanged from the wrapped body. writeTo sends the wrapped body's bytes
 * through a forwarding sink that counts each write and works out a percentage of contentLength. It
 * pushes the percent and total into an Observable whose subscriber calls the progress callback on
 * the Android main thread.
 */
package com.jalvetec.business.file

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink
import java.io.IOException

class UploadFileRequestBody(private val requestBody: RequestBody, private val progress: (Int, Long)->Unit = { i, _ -> }) : RequestBody() {

    private var bufferedSink: BufferedSink? = null

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun contentLength() = requestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        bufferedSink = Okio.buffer(sink(sink))

        requestBody.writeTo(bufferedSink!!)

        bufferedSink!!.flush()
    }

    private fun sink(sink: Sink): Sink {

        // Each sink call, and so each writeTo, creates and subscribes a new Observable and
        // captures its emitter for the forwarding sink.
        var emitter: ObservableEmitter<Array<Int>>? = null
        var disposable: Disposable? = null
        Observable.create<Array<Int>>{
            emitter = it
        }
                .doOnSubscribe{
                    disposable = it
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{ info ->
                    progress(info[0], info[1].toLong())
                }

        return object : ForwardingSink(sink) {

            // 当前写入字节数
            private var bytesWritten = 0L

            // 总字节长度，避免多次调用contentLength()方法
            private var contentLength = 0L

            @Throws(IOException::class)
            override fun write(source: Buffer, byteCount: Long) {
                // Bytes are forwarded first, so progress only counts data already passed
                // downstream.
                super.write(source, byteCount)

                // Zero means the length has not been fetched yet, so it is read once on the first
                // write.
                if (contentLength == 0L) {
                    contentLength = contentLength()
                }

                bytesWritten += byteCount
                // For example, 512 of 2048 bytes written gives 25.
                val percent = (bytesWritten * 100 / contentLength).toInt()
                // The total is sent as Int and widened back to Long for the callback.
                emitter?.onNext(arrayOf(percent, contentLength.toInt()))

            }
        }
    }
}
