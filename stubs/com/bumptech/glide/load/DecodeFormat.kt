// Stand-in for Glide's DecodeFormat: the bitmap config to decode into.
package com.bumptech.glide.load

import android.graphics.Bitmap

enum class DecodeFormat(internal val config: Bitmap.Config) {
    PREFER_ARGB_8888(Bitmap.Config.ARGB_8888),
    PREFER_RGB_565(Bitmap.Config.RGB_565);

    companion object {
        @JvmField
        val DEFAULT = PREFER_ARGB_8888
    }
}
