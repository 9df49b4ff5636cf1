// Stand-in for Glide's entry point: one instance per app with its memory cache, its disk cache
// folder (downloaded images) and the loader that decodes models into targets.
package com.bumptech.glide

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.engine.bitmap_recycle.NewBitmapPool
import java.io.File

class Glide private constructor(context: Context) {

    internal val appContext: Context = context.applicationContext ?: context
    /**
     * This pool never reuses bitmaps, so each get allocates a new one, unlike Glide's default
     * pool, which recycles them.
     */
    val bitmapPool: BitmapPool = NewBitmapPool()
    internal val engine = Engine(this)

    /** Deletes every file in the disk cache folder. */
    fun clearDiskCache() {
        // This runs on any thread here, while Glide throws when clearDiskCache is called on the
        // main thread.
        getPhotoCacheDir(appContext)?.listFiles()?.forEach { it.deleteRecursively() }
    }

    companion object {
        const val DEFAULT_DISK_CACHE_DIR = "image_manager_disk_cache"

        @Volatile
        private var glide: Glide? = null

        @JvmStatic
        fun get(context: Context): Glide {
            return glide ?: synchronized(this) {
                glide ?: Glide(context).also { glide = it }
            }
        }

        @JvmStatic
        fun getPhotoCacheDir(context: Context): File? = getPhotoCacheDir(context, DEFAULT_DISK_CACHE_DIR)

        @JvmStatic
        fun getPhotoCacheDir(context: Context, cacheName: String): File? {
            val cacheDir = context.cacheDir ?: return null
            val result = File(cacheDir, cacheName)
            if (!result.isDirectory && !result.mkdirs()) return null
            return result
        }

        @JvmStatic
        fun with(context: Context): RequestManager = RequestManager(get(context), context)

        @JvmStatic
        fun with(activity: Activity): RequestManager = RequestManager(get(activity), activity)

        @JvmStatic
        fun with(fragment: Fragment): RequestManager {
            val context = fragment.requireContext()
            return RequestManager(get(context), context)
        }
    }
}
