/*
 * Decodes a fixed GIF asset frame by frame and re-encodes each frame into test.gif under the GIF
 * cache path. Every resource is lazy: the asset stream feeds GifInfoHandle, and the handle's size
 * sets both the shared bitmap and the encoder, so the first render call opens the output file.
 * Each render seeks the handle into the bitmap, copies its pixels and adds them to the encoder
 * with one shared delay. release finishes encoding, then frees the handle and the stream; setUp
 * and renderStop do nothing.
 */
package com.jalvetec.laihuabase.render.gif

import android.content.Context
import android.graphics.Bitmap
import com.jalvetec.gifDrawable.GifInfoHandle
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.render.gif.gifencoder.GifEncoder
import com.jalvetec.laihuabase.render.gif.gifencoder.ImageOptions
import com.jalvetec.xlog.JalvetecLogger
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

class TestGifRender(ctx: Context) : IGifRender {

    private val assetStream by lazy {
        ctx.resources.assets.open("modelling/male/action2/clothes/1.gif")
    }

    val handler: GifInfoHandle by lazy {
        assetStream
            .run {
                GifInfoHandle(this)
            }
    }

    val buffer: Bitmap by lazy {
        Bitmap.createBitmap(handler.width, handler.height, Bitmap.Config.ARGB_8888)
    }

    val gifEncoder: GifEncoder by lazy {
        val dirPath = StorageConstants.GIF_CACHE_PATH + File.separator
        if (!File(dirPath).exists()) {
            File(dirPath).mkdirs()
        }
        val filePath = dirPath + "test" + ".gif"
        JalvetecLogger.d("filepath = ${filePath}")
        FileOutputStream(filePath).run {
            GifEncoder(this, handler.width, handler.height, 0)
        }
    }

    /**
     * Built once and reused for every frame; e.g. 1000 ms over 10 frames gives 100 ms, and a frame
     * count of 0 is treated as 1 so the division cannot fail.
     */
    val ops: ImageOptions by lazy {
        ImageOptions().apply {
            // Every frame gets the same delay, the average frame time taken from handler.duration.
            setDelay((handler.duration / handler.numberOfFrames.coerceAtLeast(1)).toLong(), TimeUnit.MILLISECONDS)
        }
    }

    override fun render(frameIndex: Int) {
        JalvetecLogger.d("filepath frameIndex = ${frameIndex}")

        handler.seekToFrame(frameIndex, buffer)

        val pixels = IntArray(buffer.width * buffer.height)
        // The stride handler.width equals buffer.width because buffer was created from the
        // handler's size, so rows pack tightly into pixels.
        buffer.getPixels(pixels, 0, handler.width, 0, 0, buffer.width, buffer.height)

        gifEncoder.addImage(pixels, buffer.width, ops)

    }

    override fun setUp() {

    }

    override fun release() {
        JalvetecLogger.d("filepath release ")
        // Encoding is finished before the decoder and its stream are freed; if render never ran,
        // this access creates the encoder and its output file.
        gifEncoder.finishEncoding()
        handler.recycle()
        assetStream.close()
    }

    override fun renderStop() {

    }

    override fun getFrameCount(): Int {
        return handler.numberOfFrames
    }

    override fun getDuration(): Int {
        return handler.duration
    }
}
