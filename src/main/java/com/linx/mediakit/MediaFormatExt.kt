package com.linx.mediakit

import android.media.MediaFormat

/** The track's MIME type ("video/avc", "audio/mp4a-latm" ...), "" when the format has none. */
fun MediaFormat.getMime(): String = getString(MediaFormat.KEY_MIME) ?: ""

val MediaFormat.mime: String
    @JvmName("mimeOf") get() = getMime()

/** The track's duration in microseconds, 0 when the format has none. */
fun MediaFormat.getDuration(): Long =
    if (containsKey(MediaFormat.KEY_DURATION)) getLong(MediaFormat.KEY_DURATION) else 0L
