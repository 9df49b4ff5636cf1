package com.jalvetec.laihuabase.creative

import android.graphics.Color
import android.graphics.Paint
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.xlog.JalvetecLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Where the editor's materials (images, svgs, videos, lottie files) live on the device and how
 * they get there: a material is ready when its file is in the file cache (or it is a local file).
 */
object MaterialResCacheMgr {

    private const val LOADING_COLOR = "#E6E6E6"
    private const val LOADING_ALPHA = 255

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private fun isLocalFile(url: String): Boolean = url.startsWith("/")

    /** True when the material of url can be drawn now: nothing to load, a local file, or cached. */
    fun isResourceCache(url: String?): Boolean {
        if (url.isNullOrEmpty()) return true
        if (isLocalFile(url)) return File(url).exists()
        return File(CacheMgr.getFileLocalFilePath(url)).exists()
    }

    /**
     * Downloads url (relative urls are resolved against the resource server) into path; an
     * existing file counts as done. Written to a temporary file first, so a broken download never
     * looks cached. Blocks: call it off the main thread.
     */
    fun downloadFile(url: String?, path: String): Boolean {
        if (url.isNullOrEmpty() || path.isEmpty()) return false
        val out = File(path)
        if (out.isFile && out.length() > 0) return true
        if (isLocalFile(url)) {
            val src = File(url)
            if (!src.exists()) return false
            out.parentFile?.mkdirs()
            src.copyTo(out, true)
            return true
        }
        val tmp = File("$path.download")
        return try {
            out.parentFile?.mkdirs()
            val request = Request.Builder().url(url.getRealUrl()).build()
            client.newCall(request).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    JalvetecLogger.e("download $url failed: ${response.code()}")
                    return false
                }
                body.byteStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            }
            if (out.exists()) out.delete()
            tmp.renameTo(out)
        } catch (e: Exception) {
            JalvetecLogger.e("download $url failed: ${e.message}")
            tmp.delete()
            false
        }
    }

    /** The grey box drawn where a sprite's material is still loading. */
    fun setLoadingPaint(sprite: Sprite, paint: Paint) {
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor(LOADING_COLOR)
        // Text and frame fills draw their own placeholders; the box only shows through faintly.
        paint.alpha = if (sprite is TextSprite || sprite is PhotoFrameSprite) LOADING_ALPHA / 2 else LOADING_ALPHA
    }
}
