// Stand-in for Glide's RequestOptions and its static shortcuts.
package com.bumptech.glide.request

import android.graphics.Bitmap
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy

class RequestOptions : BaseRequestOptions<RequestOptions>() {

    companion object {
        @JvmStatic
        fun placeholderOf(resourceId: Int): RequestOptions = RequestOptions().placeholder(resourceId)

        @JvmStatic
        fun errorOf(resourceId: Int): RequestOptions = RequestOptions().error(resourceId)

        @JvmStatic
        fun bitmapTransform(transformation: Transformation<Bitmap>): RequestOptions = RequestOptions().transform(transformation)

        @JvmStatic
        fun centerCropTransform(): RequestOptions = RequestOptions().centerCrop()

        @JvmStatic
        fun diskCacheStrategyOf(strategy: DiskCacheStrategy): RequestOptions = RequestOptions().diskCacheStrategy(strategy)

        @JvmStatic
        fun skipMemoryCacheOf(skip: Boolean): RequestOptions = RequestOptions().skipMemoryCache(skip)
    }
}
