/*
 * Wraps another request body and reports upload progress while it is written. writeTo routes the
 * output through a counting ForwardingSink. After each write, that sink computes a percentage for
 * the whole body and, when size is positive, a combined percentage across size blocks using index.
 * Type and length come straight from the wrapped body.
 */
package com.jalvetec.laihuabase.http

import com.jalvetec.xlog.JalvetecLogger
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

/**
 * 上传大文件requestbody
 * @property listener UploadListener?
 * @property blockListener BlockUploadListener?
 * @property index Int
 * @property size Int
 * @property bufferedSink BufferedSink?
 * @constructor
 */
class UploadFileRequestBody(
    private val mRequestBody: RequestBody, private val listener: UploadListener? = null,
    private val blockListener: BlockUploadListener? = null,
    private val index: Int = 0,
    private val size: Int = 0
) : RequestBody() {

    private var mScale = 0f

    init {
        if (size > 0) {
            // mScale is the percentage each block is worth; with size 4 it is 25.
            mScale = 100f / size
        }
    }

    /**
     * Built from the sink passed to each writeTo call.
     */
    private var bufferedSink: BufferedSink? = null

    override fun contentType(): MediaType? {
        return mRequestBody.contentType()
    }

    @Throws(IOException::class)
    override fun contentLength(): Long {
        return mRequestBody.contentLength()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // sink() returns a new counting wrapper each call, so a repeated write restarts the counts
        // at zero.
        bufferedSink = Okio.buffer(sink(sink))
        mRequestBody.writeTo(bufferedSink!!)
        //必须调用flush，否则最后一部分数据可能不会被写入
        bufferedSink!!.flush()
    }

    private fun sink(sink: Sink): Sink {
        return object : ForwardingSink(sink) {
            //当前写入字节数
            var bytesWritten = 0L
            //总字节长度，避免多次调用contentLength()方法
            var contentLength = 0L

            @Throws(IOException::class)
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // contentLength is queried on the first write and cached; a zero result means it
                // is asked again on the next write.
                if (contentLength == 0L) {
                    //获得contentLength的值，后续不再调用
                    contentLength = contentLength()
                }
                //增加当前写入的字节数
                bytesWritten += byteCount
                //回调
                val progress = (bytesWritten * 100 / contentLength).toInt()
                JalvetecLogger.d("progress = $progress -- contentLength = $contentLength")
                // Listeners are called on whichever thread writes the body, once per write call.
                listener?.onUpload(progress, contentLength)
                if (size > 0) {
                    // Example: size 4, index 2, progress 50 gives 50/4 + 25*2 = 62.5, truncated to
                    // 62, so block 2 covers 50 to 75.
                    val totalProgress = (progress.toFloat() / size + mScale * index).toInt()
                    blockListener?.onBlockUpload(progress, index, size, totalProgress)
                }
            }
        }
    }


    interface UploadListener {

        /**
         * 进度回调接口
         *
         * @param progress 文件上传进度
         * @param total    文件总大小
         */
        fun onUpload(progress: Int, total: Long)

    }

    interface BlockUploadListener {

        /**
         * 进度回调接口
         *
         * @param progress 当前块文件进度
         */
        fun onBlockUpload(progress: Int, index: Int, size: Int, totalProgress: Int)
    }

}
