// Stand-in for Glide's Target: what receives the placeholder, the result or the error drawable.
package com.bumptech.glide.request.target

import android.graphics.drawable.Drawable

interface Target<R> {
    fun onLoadStarted(placeholder: Drawable?)

    fun onLoadFailed(errorDrawable: Drawable?)

    fun onResourceReady(resource: R)
}
