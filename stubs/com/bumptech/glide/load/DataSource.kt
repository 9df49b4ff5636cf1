// Stand-in for Glide's DataSource: where a delivered resource came from.
package com.bumptech.glide.load

enum class DataSource {
    LOCAL, REMOTE, DATA_DISK_CACHE, RESOURCE_DISK_CACHE, MEMORY_CACHE
}
