// Stand-in for Glide's Key: something that feeds a cache key.
package com.bumptech.glide.load

import java.nio.charset.Charset
import java.security.MessageDigest

interface Key {
    fun updateDiskCacheKey(messageDigest: MessageDigest)

    companion object {
        @JvmField
        val CHARSET: Charset = Charsets.UTF_8
    }
}
