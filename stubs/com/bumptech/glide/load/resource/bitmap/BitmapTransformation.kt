// Stand-in for Glide's BitmapTransformation: a bitmap Transformation that draws into pool bitmaps.
package com.bumptech.glide.load.resource.bitmap

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool

abstract class BitmapTransformation : Transformation<Bitmap> {

    override fun transform(context: Context, resource: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Any non-positive size means the bitmap's own size here, while Glide throws unless it is
        // SIZE_ORIGINAL.
        val width = if (outWidth > 0) outWidth else resource.width
        val height = if (outHeight > 0) outHeight else resource.height
        return transform(Glide.get(context).bitmapPool, resource, width, height)
    }

    protected abstract fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap
}
