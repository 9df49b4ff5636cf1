// Stand-in for uCrop's crop screen: shows the source image with the crop frame of the asked aspect
// ratio (centred, as large as fits); "OK" writes that part to the output uri and returns RESULT_OK,
// "Cancel" returns RESULT_CANCELED, a source that cannot be read returns UCrop.RESULT_ERROR.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

/**
 * Unlike uCrop's crop screen, the image here cannot be moved, zoomed or rotated, so the frame
 * always covers the same centred part.
 */
class UCropActivity : Activity() {

    private var source: Bitmap? = null
    private lateinit var cropView: CropView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras ?: Bundle()
        val toolbarColor = extras.getInt(UCrop.EXTRA_TOOL_BAR_COLOR, Color.BLACK)
        val widgetColor = extras.getInt(UCrop.EXTRA_UCROP_WIDGET_COLOR_TOOLBAR, Color.WHITE)
        if (extras.containsKey(UCrop.EXTRA_STATUS_BAR_COLOR)) {
            window.statusBarColor = extras.getInt(UCrop.EXTRA_STATUS_BAR_COLOR)
        }
        val ratioX = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
        val ratioY = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.BLACK)

        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.setBackgroundColor(toolbarColor)
        val padding = (12 * resources.displayMetrics.density).toInt()
        val cancel = barButton(getString(android.R.string.cancel), widgetColor, padding)
        val title = TextView(this).apply {
            text = extras.getString(UCrop.EXTRA_UCROP_TITLE_TEXT_TOOLBAR) ?: ""
            setTextColor(widgetColor)
            gravity = Gravity.CENTER
        }
        val ok = barButton(getString(android.R.string.ok), widgetColor, padding)
        bar.addView(cancel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        bar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        bar.addView(ok, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        cropView = CropView(this, ratioX, ratioY)
        root.addView(cropView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        cancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        ok.setOnClickListener { cropAndFinish() }

        val input: Uri? = extras.getParcelable(UCrop.EXTRA_INPUT_URI)
        val maxX = extras.getInt(UCrop.EXTRA_MAX_SIZE_X, 0)
        val maxY = extras.getInt(UCrop.EXTRA_MAX_SIZE_Y, 0)
        Thread {
            val result = try {
                if (input == null) throw IOException("No input uri")
                // The max-size extras only choose the decode sample here (2048 when unset), using
                // the larger side; uCrop instead scales the cropped result down to fit both.
                decode(input, if (maxX > 0 && maxY > 0) maxOf(maxX, maxY) else 2048)
            } catch (e: Exception) {
                e
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (result is Bitmap) {
                    source = result
                    cropView.bitmap = result
                } else {
                    fail(result as? Throwable ?: IOException("Cannot decode $input"))
                }
            }
        }.start()
    }

    private fun barButton(label: String, color: Int, padding: Int) = TextView(this).apply {
        text = label
        setTextColor(color)
        setPadding(padding, padding, padding, padding)
    }

    /**
     * No EXIF orientation is applied, so a photo stored sideways is shown and cropped sideways;
     * uCrop rotates it first.
     */
    private fun decode(uri: Uri, maxSide: Int): Bitmap {
        val bytes = open(uri).use { it.readBytes() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // The crop is cut from this sampled bitmap, not from the file: an 8000x6000 photo with
        // maxSide 2048 gives sample 2 and a 4000x3000 bitmap, while uCrop crops the full image.
        while (bounds.outWidth / (sample * 2) >= maxSide || bounds.outHeight / (sample * 2) >= maxSide) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("Cannot decode $uri")
    }

    private fun open(uri: Uri): InputStream = when (uri.scheme?.toLowerCase()) {
        "http", "https" -> URL(uri.toString()).openStream()
        null, "file" -> File(uri.path ?: "").inputStream()
        else -> contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
    }

    private fun cropAndFinish() {
        val bitmap = source ?: return
        val output: Uri? = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)
        try {
            if (output == null) throw IOException("No output uri")
            val rect = cropView.cropRectInBitmap()
            val cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
            val quality = intent.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90)
            // The format follows a .png ending on the output path; uCrop takes it from a
            // compression-format option and defaults to JPEG.
            val format = if (output.path?.toLowerCase()?.endsWith(".png") == true) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            val stream = if (output.scheme == null || output.scheme == "file") {
                File(output.path!!).also { it.parentFile?.mkdirs() }.let { FileOutputStream(it) }
            } else {
                contentResolver.openOutputStream(output) ?: throw IOException("Cannot write $output")
            }
            stream.use { cropped.compress(format, quality, it) }
            // No crop offset extras are returned, unlike uCrop.
            setResult(RESULT_OK, Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, rect.width().toFloat() / rect.height())
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, rect.width())
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, rect.height()))
            finish()
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun fail(e: Throwable) {
        setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, e))
        finish()
    }

    /** Draws the image fitted into the view and darkens what lies outside the crop frame. */
    private class CropView(context: Context, private val ratioX: Float, private val ratioY: Float) : View(context) {
        var bitmap: Bitmap? = null
            set(value) {
                field = value
                invalidate()
            }

        private val shade = Paint().apply { color = 0x99000000.toInt() }
        private val frame = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2 * context.resources.displayMetrics.density
        }

        /** The largest centred rect of the aspect ratio inside a w x h image. */
        private fun cropRect(w: Int, h: Int): Rect {
            if (ratioX <= 0f || ratioY <= 0f) return Rect(0, 0, w, h)
            val ratio = ratioX / ratioY
            var cw = w
            var ch = (w / ratio).toInt()
            if (ch > h) {
                ch = h
                cw = (h * ratio).toInt()
            }
            cw = cw.coerceIn(1, w)
            ch = ch.coerceIn(1, h)
            val left = (w - cw) / 2
            val top = (h - ch) / 2
            return Rect(left, top, left + cw, top + ch)
        }

        fun cropRectInBitmap(): Rect {
            val b = bitmap!!
            return cropRect(b.width, b.height)
        }

        override fun onDraw(canvas: Canvas) {
            val b = bitmap ?: return
            if (width == 0 || height == 0) return
            val scale = minOf(width.toFloat() / b.width, height.toFloat() / b.height)
            val dw = b.width * scale
            val dh = b.height * scale
            val dx = (width - dw) / 2
            val dy = (height - dh) / 2
            canvas.drawBitmap(b, null, RectF(dx, dy, dx + dw, dy + dh), null)
            val crop = cropRect(b.width, b.height)
            val frameRect = RectF(dx + crop.left * scale, dy + crop.top * scale, dx + crop.right * scale, dy + crop.bottom * scale)
            canvas.drawRect(0f, 0f, width.toFloat(), frameRect.top, shade)
            canvas.drawRect(0f, frameRect.bottom, width.toFloat(), height.toFloat(), shade)
            canvas.drawRect(0f, frameRect.top, frameRect.left, frameRect.bottom, shade)
            canvas.drawRect(frameRect.right, frameRect.top, width.toFloat(), frameRect.bottom, shade)
            canvas.drawRect(frameRect, frame)
        }
    }
}
