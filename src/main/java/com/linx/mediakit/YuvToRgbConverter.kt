/*
 * Converts each output pixel by reading its Y sample at full resolution and its U and V samples at
 * half resolution in both directions, with every plane addressed through its own row and pixel
 * stride and shifted by the image's crop origin. It writes the pixels into a reused int buffer
 * with integer BT.601 arithmetic and then copies that buffer into the bitmap in one call. The
 * method is synchronized because that buffer is shared between calls.
 */
package com.linx.mediakit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image

/**
 * Converts a YUV_420_888 image (decoder or camera output) into an ARGB_8888 bitmap of the same size
 * (BT.601, limited range), honouring each plane's row and pixel stride.
 */
class YuvToRgbConverter(@Suppress("UNUSED_PARAMETER") context: Context) {

    private var pixels = IntArray(0)

    @Synchronized
    fun yuvToRgb(image: Image, output: Bitmap) {
        require(image.format == ImageFormat.YUV_420_888 || image.planes.size == 3) {
            "Unsupported image format ${image.format}"
        }
        // Only the region that both sizes cover is written; if the bitmap is larger, its other
        // pixels keep their old contents.
        val width = minOf(image.width, output.width)
        val height = minOf(image.height, output.height)
        val crop = image.cropRect
        val left = crop?.left ?: 0
        val top = crop?.top ?: 0
        val planes = image.planes
        val yBuf = planes[0].buffer
        val uBuf = planes[1].buffer
        val vBuf = planes[2].buffer
        val yRow = planes[0].rowStride
        val yPix = planes[0].pixelStride
        val uRow = planes[1].rowStride
        val uPix = planes[1].pixelStride
        val vRow = planes[2].rowStride
        val vPix = planes[2].pixelStride
        // The buffer only grows and is kept for later calls, so a smaller image reuses a larger
        // array and reads just its first width * height entries.
        if (pixels.size < width * height) pixels = IntArray(width * height)
        for (y in 0 until height) {
            val sy = y + top
            for (x in 0 until width) {
                val sx = x + left
                val yv = (yBuf.get(sy * yRow + sx * yPix).toInt() and 0xff)
                // One chroma sample covers a 2x2 block, so source pixel (5, 3) reads chroma sample
                // (2, 1); the crop offset is added before halving.
                val cu = (uBuf.get((sy / 2) * uRow + (sx / 2) * uPix).toInt() and 0xff) - 128
                val cv = (vBuf.get((sy / 2) * vRow + (sx / 2) * vPix).toInt() and 0xff) - 128
                pixels[y * width + x] = yuvToArgb(yv, cu, cv)
            }
        }
        // The stride equals width because the buffer is packed row after row with no padding.
        output.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    companion object {
        /** One BT.601 limited-range pixel; u and v are already centred on 0. */
        @JvmStatic
        fun yuvToArgb(y: Int, u: Int, v: Int): Int {
            // The coefficients are scaled by 1024 and removed by the shifts. For y = 235 with
            // neutral chroma, c = 219 * 1192 = 261048, and 261048 shr 10 gives 254 for each
            // channel.
            val c = maxOf(y - 16, 0) * 1192
            val r = clamp((c + 1634 * v) shr 10)
            val g = clamp((c - 833 * v - 400 * u) shr 10)
            val b = clamp((c + 2066 * u) shr 10)
            return (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }

        private fun clamp(value: Int) = if (value < 0) 0 else if (value > 255) 255 else value
    }
}
