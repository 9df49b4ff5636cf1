package com.jalvetec.laihuabase.utils

/**
 * Kind of media track a helper such as mediaDuration looks for.
 */
enum class Type {
    Audio,
    Video
}
