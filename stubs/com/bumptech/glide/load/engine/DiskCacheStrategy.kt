// Stand-in for Glide's DiskCacheStrategy. Only downloaded data goes to the disk cache here, so the
// strategy decides whether a downloaded URL is kept on disk.
package com.bumptech.glide.load.engine

class DiskCacheStrategy private constructor(private val name: String, internal val cachesData: Boolean) {

    override fun toString(): String = name

    companion object {
        @JvmField
        val ALL = DiskCacheStrategy("ALL", true)

        @JvmField
        val NONE = DiskCacheStrategy("NONE", false)

        @JvmField
        val AUTOMATIC = DiskCacheStrategy("AUTOMATIC", true)
    }
}
