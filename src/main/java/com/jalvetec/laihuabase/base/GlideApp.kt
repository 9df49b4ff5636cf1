/*
 * Hands out Glide's request manager for a context, so image loads start from one object.
 */
package com.jalvetec.laihuabase.base

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's Glide entry point: GlideApp.with(context).load(...).into(imageView).
 */
object GlideApp {

    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}
