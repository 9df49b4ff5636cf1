// Stand-in for Glide's RequestBuilder: holds the model, options and listener of one load and
// starts it into an ImageView or a Target.
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.request.BaseRequestOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File

open class RequestBuilder<T>(
    internal val glide: Glide,
    internal val context: Context,
    internal val transcodeClass: Class<T>
) : BaseRequestOptions<RequestBuilder<T>>() {

    internal var model: Any? = null
    internal var listener: RequestListener<T>? = null

    open fun load(model: Any?): RequestBuilder<T> {
        this.model = model
        return this
    }

    open fun load(string: String?): RequestBuilder<T> = load(string as Any?)

    open fun load(bitmap: Bitmap?): RequestBuilder<T> = load(bitmap as Any?)

    /** Replaces any listener set before. */
    open fun listener(listener: RequestListener<T>?): RequestBuilder<T> {
        this.listener = listener
        return this
    }

    @Suppress("UNCHECKED_CAST")
    open fun into(view: ImageView): Target<T> {
        val target = ImageViewTarget(view) as Target<T>
        glide.engine.start(this, target, view)
        return target
    }
}
