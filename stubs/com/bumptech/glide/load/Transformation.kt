// Stand-in for Glide's Transformation: turns a decoded resource into another of the asked size.
package com.bumptech.glide.load

import android.content.Context

interface Transformation<T> : Key {
    /** outWidth/outHeight are the target's size, or the resource's own size when unknown. */
    fun transform(context: Context, resource: T, outWidth: Int, outHeight: Int): T
}
