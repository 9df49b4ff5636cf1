// Stand-in for Glide's engine: decodes the model (file, URL, Uri, resource id, bitmap, bytes) on a
// worker thread, applies the transformation, and hands the result to the target on the main thread.
package com.bumptech.glide

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.target.Target
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

internal class Engine(private val glide: Glide) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newFixedThreadPool(3, ThreadFactory { r ->
        Thread(r, "glide-source").apply { isDaemon = true }
    })
    private val running = WeakHashMap<Any, Request>()

    /**
     * The memory cache is an eighth of the heap limit, counted in bitmap bytes; Glide instead
     * sizes its memory cache from the screen size, capped by a share of the device's memory class.
     */
    val memoryCache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    private class Request {
        @Volatile
        var cancelled = false
    }

    private class Decoded(val bitmap: Bitmap?, val drawable: Drawable?, val source: DataSource)

    fun cancel(key: Any) {
        running.remove(key)?.cancelled = true
    }

    /** Must be called on the main thread, like Glide's into(). */
    fun <T> start(builder: RequestBuilder<T>, target: Target<T>, view: ImageView?) {
        val key: Any = view ?: target
        cancel(key)
        val request = Request()
        running[key] = request

        val context = builder.context
        target.onLoadStarted(resolveDrawable(context, builder.placeholderId, builder.placeholderDrawable))

        val model = builder.model
        if (model == null) {
            fail(builder, target, key, request, GlideException("Received null model"))
            return
        }
        val width = targetWidth(builder, view)
        val height = targetHeight(builder, view)
        val cacheKey = cacheKey(builder, model, width, height)
        val skipMemory = builder.skipMemoryCache == true
        if (!skipMemory) {
            memoryCache.get(cacheKey)?.let { cached ->
                deliver(builder, target, key, request, Decoded(cached, null, DataSource.MEMORY_CACHE))
                return
            }
        }
        executor.execute {
            if (request.cancelled) return@execute
            val result: Decoded? = try {
                decode(builder, model, width, height)
            } catch (e: Throwable) {
                mainHandler.post { fail(builder, target, key, request, GlideException("Failed to load resource", e)) }
                return@execute
            }
            if (result == null) {
                mainHandler.post { fail(builder, target, key, request, GlideException("Failed to decode $model")) }
                return@execute
            }
            if (!skipMemory && result.bitmap != null) memoryCache.put(cacheKey, result.bitmap)
            mainHandler.post { deliver(builder, target, key, request, result) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> deliver(builder: RequestBuilder<T>, target: Target<T>, key: Any, request: Request, decoded: Decoded) {
        if (request.cancelled) return
        running.remove(key)
        val resource: Any = when {
            builder.transcodeClass == Bitmap::class.java -> decoded.bitmap ?: drawableToBitmap(decoded.drawable!!, 0, 0)
            decoded.drawable != null -> decoded.drawable
            else -> BitmapDrawable(builder.context.resources, decoded.bitmap).apply {
                setBounds(0, 0, decoded.bitmap!!.width, decoded.bitmap.height)
            }
        }
        val handled = builder.listener?.onResourceReady(resource as T, builder.model, target, decoded.source, true) ?: false
        if (!handled) target.onResourceReady(resource as T)
    }

    private fun <T> fail(builder: RequestBuilder<T>, target: Target<T>, key: Any, request: Request, e: GlideException) {
        if (request.cancelled) return
        running.remove(key)
        val handled = builder.listener?.onLoadFailed(e, builder.model, target, true) ?: false
        if (!handled) {
            val error = resolveDrawable(builder.context, builder.errorId, builder.errorDrawable)
                ?: resolveDrawable(builder.context, builder.placeholderId, builder.placeholderDrawable)
            target.onLoadFailed(error)
        }
    }

    private fun resolveDrawable(context: Context, id: Int?, drawable: Drawable?): Drawable? {
        if (drawable != null) return drawable
        if (id == null || id == 0 || id == -1) return null
        return try {
            context.getDrawable(id)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * When there is no override, no laid-out width and no fixed layout width, this gives 0 and the
     * image decodes at full size; Glide instead waits for the view to be laid out before it starts
     * the load.
     */
    private fun targetWidth(builder: RequestBuilder<*>, view: View?): Int {
        if (builder.overrideWidth > 0) return builder.overrideWidth
        if (view == null) return 0
        if (view.width > 0) return view.width
        return view.layoutParams?.width?.takeIf { it > 0 } ?: 0
    }

    private fun targetHeight(builder: RequestBuilder<*>, view: View?): Int {
        if (builder.overrideHeight > 0) return builder.overrideHeight
        if (view == null) return 0
        if (view.height > 0) return view.height
        return view.layoutParams?.height?.takeIf { it > 0 } ?: 0
    }

    private fun cacheKey(builder: RequestBuilder<*>, model: Any, width: Int, height: Int): String {
        val digest = MessageDigest.getInstance("SHA-256")
        builder.signature?.updateDiskCacheKey(digest)
        builder.transformation?.updateDiskCacheKey(digest)
        val modelKey = when (model) {
            is Bitmap, is Drawable, is ByteArray -> "${model.javaClass.name}@${System.identityHashCode(model)}"
            else -> model.toString()
        }
        return "$modelKey|${width}x$height|${builder.decodeFormat}|${hex(digest.digest())}"
    }

    // ---- worker thread ----

    private fun decode(builder: RequestBuilder<*>, model: Any, width: Int, height: Int): Decoded? {
        val context = builder.context
        val config = (builder.decodeFormat ?: DecodeFormat.DEFAULT).config
        var source = DataSource.LOCAL
        val bitmap: Bitmap = when (model) {
            is Bitmap -> model
            is Drawable -> {
                if (builder.transformation == null) return Decoded(null, model, DataSource.LOCAL)
                drawableToBitmap(model, width, height)
            }
            is ByteArray -> decodeBytes(model, width, height, config)
            is Int -> decodeResource(context, model, width, height, config)
            is File -> decodeFile(model, width, height, config)
            is Uri -> {
                val r = decodeUri(builder, model, width, height, config)
                source = r.second
                r.first
            }
            is String -> {
                val r = decodeUri(builder, stringToUri(model), width, height, config)
                source = r.second
                r.first
            }
            else -> decodeUri(builder, Uri.parse(model.toString()), width, height, config).first
        } ?: return null
        val transformed = builder.transformation?.transform(context, bitmap, width, height) ?: bitmap
        return Decoded(transformed, null, source)
    }

    private fun stringToUri(s: String): Uri {
        return if (s.startsWith("/")) Uri.fromFile(File(s)) else Uri.parse(s)
    }

    private fun decodeUri(builder: RequestBuilder<*>, uri: Uri, width: Int, height: Int, config: Bitmap.Config): Pair<Bitmap?, DataSource> {
        return when (uri.scheme?.toLowerCase()) {
            "http", "https" -> fetchUrl(builder, uri.toString(), width, height, config)
            null, "file" -> Pair(decodeFile(File(uri.path ?: ""), width, height, config), DataSource.LOCAL)
            ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_ANDROID_RESOURCE -> {
                val bytes = builder.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IOException("Cannot open $uri")
                Pair(decodeBytes(bytes, width, height, config), DataSource.LOCAL)
            }
            else -> throw IOException("Unsupported model $uri")
        }
    }

    /** Reads the URL from the disk cache, or downloads it (and keeps it there if asked). */
    private fun fetchUrl(builder: RequestBuilder<*>, url: String, width: Int, height: Int, config: Bitmap.Config): Pair<Bitmap?, DataSource> {
        val strategy = builder.diskCacheStrategy ?: DiskCacheStrategy.AUTOMATIC
        val cacheDir = Glide.getPhotoCacheDir(builder.context)
        val cacheFile = cacheDir?.let { File(it, hex(MessageDigest.getInstance("SHA-256").digest(url.toByteArray()))) }
        // Only the downloaded bytes are written to disk here, so RESOURCE_DISK_CACHE is never
        // reported and this engine never deletes cache files; in Glide, ALL also stores
        // transformed results, and the disk cache is an LRU bounded in size.
        if (strategy.cachesData && cacheFile != null && cacheFile.isFile) {
            decodeFile(cacheFile, width, height, config)?.let { return Pair(it, DataSource.DATA_DISK_CACHE) }
        }
        val bytes = download(url)
        if (strategy.cachesData && cacheFile != null) {
            try {
                val tmp = File(cacheFile.path + ".tmp")
                tmp.writeBytes(bytes)
                tmp.renameTo(cacheFile)
            } catch (e: IOException) {
                // The image is still shown; it is only not cached.
            }
        }
        return Pair(decodeBytes(bytes, width, height, config), DataSource.REMOTE)
    }

    private fun download(url: String, redirects: Int = 0): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.instanceFollowRedirects = true
        try {
            val code = connection.responseCode
            if (code in 300..399 && redirects < 5) {
                val location = connection.getHeaderField("Location") ?: throw IOException("Redirect without location")
                return download(URL(URL(url), location).toString(), redirects + 1)
            }
            if (code !in 200..299) throw IOException("Request failed with status code: $code")
            return connection.inputStream.use(InputStream::readBytes)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only power-of-two subsampling is done: a 4000x3000 image for a 500x500 target stops at
     * sample 4, because 4000/8 is 500 but 3000/8 is only 375, so it decodes to 1000x750. Glide's
     * downsampler also scales by density to get closer to the requested size.
     */
    private fun sampleOptions(outWidth: Int, outHeight: Int, width: Int, height: Int, config: Bitmap.Config): BitmapFactory.Options {
        var sample = 1
        if (width > 0 && height > 0 && outWidth > 0 && outHeight > 0) {
            while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) sample *= 2
        }
        return BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = config
        }
    }

    private fun decodeBytes(bytes: ByteArray, width: Int, height: Int, config: Bitmap.Config): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val options = sampleOptions(bounds.outWidth, bounds.outHeight, width, height, config)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private fun decodeFile(file: File, width: Int, height: Int, config: Bitmap.Config): Bitmap? {
        if (!file.isFile) throw IOException("File does not exist: $file")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            val bitmap = BitmapFactory.decodeFile(file.path, sampleOptions(bounds.outWidth, bounds.outHeight, width, height, config))
            if (bitmap != null) return bitmap
        }
        // Not an image: a video file gives its first frame, as Glide does for video paths.
        return videoFrame(file)
    }

    private fun videoFrame(file: File): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            retriever.getFrameAtTime(0)
        } catch (e: Exception) {
            null
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }

    private fun decodeResource(context: Context, id: Int, width: Int, height: Int, config: Bitmap.Config): Bitmap? {
        val options = BitmapFactory.Options().apply { inPreferredConfig = config }
        // Bitmap resources decode at full size here, and width and height are ignored. Glide
        // downsamples resource ids the same way as other models.
        BitmapFactory.decodeResource(context.resources, id, options)?.let { return it }
        // Colours, vectors and shapes have no bitmap: draw them.
        val drawable = context.getDrawable(id) ?: return null
        return drawableToBitmap(drawable, width, height)
    }

    private fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else if (width > 0) width else 1
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else if (height > 0) height else 1
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val old = drawable.copyBounds()
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        drawable.bounds = old
        return bitmap
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
