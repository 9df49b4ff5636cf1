// Stand-in for Glide's ObjectKey: a cache-key part made from any object (e.g. a file's mtime).
package com.bumptech.glide.signature

import com.bumptech.glide.load.Key
import java.security.MessageDigest

class ObjectKey(private val obj: Any) : Key {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(obj.toString().toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = other is ObjectKey && other.obj == obj

    override fun hashCode(): Int = obj.hashCode()

    override fun toString(): String = "ObjectKey{object=$obj}"
}
