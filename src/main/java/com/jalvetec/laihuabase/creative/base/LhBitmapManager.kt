package com.jalvetec.laihuabase.creative.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File

/**
 * Bitmaps of the editor and renderer, cached by file path (or any key) in an LRU cache sized to
 * an eighth of the heap. Decoded bitmaps are sampled down to about the size asked for.
 */
object LhBitmapManager {

    private val cacheSize = (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    private val cache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount.coerceAtLeast(1)
    }

    /** The cached bitmap of key, null when there is none (or it was recycled). */
    fun getBitmap(key: String): Bitmap? {
        val bitmap = synchronized(cache) { cache.get(key) } ?: return null
        if (bitmap.isRecycled) {
            synchronized(cache) { cache.remove(key) }
            return null
        }
        return bitmap
    }

    /**
     * The bitmap of a file: from the cache, else decoded at full size; cached when [cache] is
     * true. Null when the file can't be decoded.
     */
    fun getBitmap(path: String, cache: Boolean): Bitmap? {
        getBitmap(path)?.let { return it }
        if (!File(path).exists()) return null
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        if (cache) putBitmapKey(path, bitmap)
        return bitmap
    }

    /**
     * The bitmap of a file sampled down to about width x height (never below it), cached by path.
     */
    fun getBitmap(path: String, width: Int, height: Int): Bitmap? {
        getBitmap(path)?.let { return it }
        if (!File(path).exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height)
        }
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        putBitmapKey(path, bitmap)
        return bitmap
    }

    /**
     * A drawable resource decoded and scaled to width x height, cached by resource and size; a
     * resource that can't be decoded gives a transparent bitmap of that size.
     */
    fun getBitmap(context: Context, resId: Int, width: Int, height: Int): Bitmap {
        val key = "res:$resId:${width}x$height"
        getBitmap(key)?.let { return it }
        val decoded = BitmapFactory.decodeResource(context.resources, resId)
            ?: return Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val bitmap = if (width > 0 && height > 0 && (decoded.width != width || decoded.height != height)) {
            Bitmap.createScaledBitmap(decoded, width, height, true)
        } else decoded
        putBitmapKey(key, bitmap)
        return bitmap
    }

    /** A bitmap of the app's assets, or of a file when path is absolute; cached by path. */
    fun getAssetsBitmap(context: Context, path: String): Bitmap? {
        getBitmap(path)?.let { return it }
        val bitmap = if (File(path).exists()) {
            BitmapFactory.decodeFile(path)
        } else {
            try {
                context.assets.open(path.removePrefix("/")).use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
        } ?: return null
        putBitmapKey(path, bitmap)
        return bitmap
    }

    /** Caches a copy of bitmap under path (the bitmap itself may be a buffer that is reused). */
    fun putBitmap(path: String, bitmap: Bitmap?) {
        if (bitmap == null || bitmap.isRecycled) return
        val copy = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false) ?: return
        putBitmapKey(path, copy)
    }

    /** Caches bitmap itself under key. */
    fun putBitmapKey(key: String, bitmap: Bitmap?) {
        if (bitmap == null || bitmap.isRecycled) return
        synchronized(cache) { cache.put(key, bitmap) }
    }

    fun remove(key: String) {
        synchronized(cache) { cache.remove(key) }
    }

    fun clear() {
        synchronized(cache) { cache.evictAll() }
    }

    /** Largest power of two that keeps the decoded size at least reqWidth x reqHeight. */
    fun sampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sample = 1
        if (reqWidth <= 0 || reqHeight <= 0) return sample
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2
        }
        return sample
    }
}
