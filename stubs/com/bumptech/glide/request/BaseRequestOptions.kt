// Stand-in for Glide's BaseRequestOptions: placeholder, error, caching, signature, format and
// transformation of a load. Each setter changes these options and returns them.
package com.bumptech.glide.request

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop

@Suppress("UNCHECKED_CAST")
abstract class BaseRequestOptions<T : BaseRequestOptions<T>> {

    internal var placeholderId: Int? = null
    internal var placeholderDrawable: Drawable? = null
    internal var errorId: Int? = null
    internal var errorDrawable: Drawable? = null
    internal var diskCacheStrategy: DiskCacheStrategy? = null
    internal var skipMemoryCache: Boolean? = null
    internal var signature: Key? = null
    internal var transformation: Transformation<Bitmap>? = null
    internal var decodeFormat: DecodeFormat? = null
    internal var overrideWidth: Int = 0
    internal var overrideHeight: Int = 0

    /**
     * Setters always change this instance in place, while Glide's setters throw on locked options
     * and change a copy when auto-clone is on.
     */
    private fun self(): T = this as T

    fun placeholder(resourceId: Int): T {
        placeholderId = resourceId
        placeholderDrawable = null
        return self()
    }

    fun placeholder(drawable: Drawable?): T {
        placeholderDrawable = drawable
        placeholderId = null
        return self()
    }

    fun error(resourceId: Int): T {
        errorId = resourceId
        errorDrawable = null
        return self()
    }

    fun error(drawable: Drawable?): T {
        errorDrawable = drawable
        errorId = null
        return self()
    }

    fun diskCacheStrategy(strategy: DiskCacheStrategy): T {
        diskCacheStrategy = strategy
        return self()
    }

    fun skipMemoryCache(skip: Boolean): T {
        skipMemoryCache = skip
        return self()
    }

    fun signature(signature: Key): T {
        this.signature = signature
        return self()
    }

    fun format(format: DecodeFormat): T {
        decodeFormat = format
        return self()
    }

    fun transform(transformation: Transformation<Bitmap>): T {
        this.transformation = transformation
        return self()
    }

    /**
     * Only the transformation is set here, while Glide's centerCrop also sets the CENTER_OUTSIDE
     * downsample strategy.
     */
    fun centerCrop(): T = transform(CenterCrop())

    /** Takes every value that the other options set, keeping the rest of these. */
    open fun apply(o: BaseRequestOptions<*>): T {
        if (o.placeholderId != null || o.placeholderDrawable != null) {
            placeholderId = o.placeholderId
            placeholderDrawable = o.placeholderDrawable
        }
        if (o.errorId != null || o.errorDrawable != null) {
            errorId = o.errorId
            errorDrawable = o.errorDrawable
        }
        o.diskCacheStrategy?.let { diskCacheStrategy = it }
        o.skipMemoryCache?.let { skipMemoryCache = it }
        o.signature?.let { signature = it }
        o.transformation?.let { transformation = it }
        o.decodeFormat?.let { decodeFormat = it }
        if (o.overrideWidth != 0 || o.overrideHeight != 0) {
            overrideWidth = o.overrideWidth
            overrideHeight = o.overrideHeight
        }
        return self()
    }
}
