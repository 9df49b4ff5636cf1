// Stand-in for Glide's ImageView targets: shows the placeholder, result or error in the view.
package com.bumptech.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.Target

internal class ImageViewTarget(val view: ImageView) : Target<Any> {

    override fun onLoadStarted(placeholder: Drawable?) {
        view.setImageDrawable(placeholder)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // A null error drawable keeps the placeholder, while Glide's ImageViewTarget clears the
        // view instead.
        if (errorDrawable != null) view.setImageDrawable(errorDrawable)
    }

    override fun onResourceReady(resource: Any) {
        when (resource) {
            is Bitmap -> view.setImageBitmap(resource)
            is Drawable -> view.setImageDrawable(resource)
        }
    }
}
