// Stand-in for Glide's Target: what receives the placeholder, the result or the error drawable.
package com.bumptech.glide.request.target

import android.graphics.drawable.Drawable

interface Target<R> {
    fun onLoadStarted(placeholder: Drawable?)

    fun onLoadFailed(errorDrawable: Drawable?)

    fun onResourceReady(resource: R)

    fun onLoadCleared(placeholder: Drawable?)

    companion object {
        /** Asks for the resource at its own size. */
        const val SIZE_ORIGINAL = Int.MIN_VALUE
    }
}
