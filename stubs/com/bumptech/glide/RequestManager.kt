// Stand-in for Glide's RequestManager: starts loads for one context.
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import java.io.File

open class RequestManager(protected val glide: Glide, protected val context: Context) {

    open fun asBitmap(): RequestBuilder<Bitmap> = RequestBuilder(glide, context, Bitmap::class.java)

    open fun asDrawable(): RequestBuilder<Drawable> = RequestBuilder(glide, context, Drawable::class.java)

    open fun load(string: String?): RequestBuilder<Drawable> = asDrawable().load(string)

    open fun load(file: File?): RequestBuilder<Drawable> = asDrawable().load(file)

    open fun load(uri: Uri?): RequestBuilder<Drawable> = asDrawable().load(uri)

    open fun load(resourceId: Int?): RequestBuilder<Drawable> = asDrawable().load(resourceId)

    open fun load(bitmap: Bitmap?): RequestBuilder<Drawable> = asDrawable().load(bitmap)

    open fun load(drawable: Drawable?): RequestBuilder<Drawable> = asDrawable().load(drawable)

    open fun load(bytes: ByteArray?): RequestBuilder<Drawable> = asDrawable().load(bytes)

    open fun load(model: Any?): RequestBuilder<Drawable> = asDrawable().load(model)

    /** Cancels the load running into this view, if any. */
    open fun clear(view: View) {
        glide.cancel(view)
    }
}
