// Stand-in for Glide's RequestOptions and its static shortcuts.
package com.bumptech.glide.request

import android.graphics.Bitmap
import com.bumptech.glide.load.Transformation

class RequestOptions : BaseRequestOptions<RequestOptions>() {

    companion object {
        @JvmStatic
        fun placeholderOf(resourceId: Int): RequestOptions = RequestOptions().placeholder(resourceId)

        @JvmStatic
        fun bitmapTransform(transformation: Transformation<Bitmap>): RequestOptions = RequestOptions().transform(transformation)
    }
}
