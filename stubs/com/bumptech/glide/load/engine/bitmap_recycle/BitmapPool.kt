// Stand-in for Glide's BitmapPool. Bitmaps are not reused here: get() makes a new cleared bitmap.
package com.bumptech.glide.load.engine.bitmap_recycle

import android.graphics.Bitmap

interface BitmapPool {
    fun get(width: Int, height: Int, config: Bitmap.Config): Bitmap
}

internal class NewBitmapPool : BitmapPool {
    override fun get(width: Int, height: Int, config: Bitmap.Config): Bitmap =
        Bitmap.createBitmap(maxOf(1, width), maxOf(1, height), config)
}
