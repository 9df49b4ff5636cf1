package com.jalvetec.laihuabase.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Draws a poster: a background colour of a fixed size, then the images in the given order (later
 * ones on top), then the texts. Coordinates are poster pixels; a text's y is the top of its first
 * line.
 */
object PosterUtils {

    /**
     * [rotation] in degrees, around the image's centre.
     */
    class ImageItem(
        val bitmap: Bitmap?,
        val x: Float,
        val y: Float,
        val rotation: Float = 0f
    )

    /**
     * [maxWidth] 0 draws the text on one line at its own width; a positive value wraps it at that
     * width. [center] centres the text horizontally on the poster, ignoring x.
     */
    class TextItem(
        val text: String,
        val x: Float,
        val y: Float,
        val paint: TextPaint,
        val maxWidth: Int = 0,
        val center: Boolean = false
    )

    class BackgroundItem(val color: Int, val width: Int, val height: Int)

    /**
     * Returns null when the size is not positive or the bitmap cannot be made.
     */
    @JvmStatic
    fun createPoster(
        context: Context,
        background: BackgroundItem,
        images: Array<ImageItem>,
        texts: Array<TextItem>
    ): Bitmap? {
        if (background.width <= 0 || background.height <= 0) return null
        val poster = try {
            Bitmap.createBitmap(background.width, background.height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            return null
        }
        val canvas = Canvas(poster)
        canvas.drawColor(background.color)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        images.forEach { item ->
            val bitmap = item.bitmap
            if (bitmap == null || bitmap.isRecycled) return@forEach
            canvas.save()
            if (item.rotation != 0f) {
                canvas.rotate(item.rotation, item.x + bitmap.width / 2f, item.y + bitmap.height / 2f)
            }
            canvas.drawBitmap(bitmap, item.x, item.y, paint)
            canvas.restore()
        }
        texts.forEach { item ->
            if (item.text.isEmpty()) return@forEach
            val textWidth = Math.ceil(item.paint.measureText(item.text).toDouble()).toInt()
            val layoutWidth = if (item.maxWidth > 0) item.maxWidth else Math.max(textWidth, 1)
            val layout = StaticLayout(item.text, item.paint, layoutWidth,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
            val drawWidth = Math.min(layoutWidth, textWidth)
            val x = if (item.center) (background.width - drawWidth) / 2f else item.x
            canvas.save()
            canvas.translate(x, item.y)
            layout.draw(canvas)
            canvas.restore()
        }
        return poster
    }
}
