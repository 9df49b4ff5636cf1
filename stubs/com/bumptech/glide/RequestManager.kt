// Stand-in for Glide's RequestManager: starts loads for one context.
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

/**
 * Unlike Glide's, this manager ignores lifecycle, so loads never pause.
 */
open class RequestManager(protected val glide: Glide, protected val context: Context) {

    open fun asBitmap(): RequestBuilder<Bitmap> = RequestBuilder(glide, context, Bitmap::class.java)

    open fun asDrawable(): RequestBuilder<Drawable> = RequestBuilder(glide, context, Drawable::class.java)

    open fun load(string: String?): RequestBuilder<Drawable> = asDrawable().load(string)

    open fun load(bitmap: Bitmap?): RequestBuilder<Drawable> = asDrawable().load(bitmap)
}
