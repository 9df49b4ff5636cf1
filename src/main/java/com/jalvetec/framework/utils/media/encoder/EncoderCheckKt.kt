package com.jalvetec.framework.utils.media.encoder

import android.media.MediaCodecList
import android.media.MediaFormat

const val ENCODER_OK = 0
const val ENCODER_NOT_FOUND = -1
const val ENCODER_SIZE_UNSUPPORTED = -2

/**
 * Whether the device has an H.264 encoder for width x height: [ENCODER_OK] (0) when it has,
 * [ENCODER_NOT_FOUND] without any H.264 encoder, [ENCODER_SIZE_UNSUPPORTED] when none takes
 * that size.
 */
fun checkEncoder(width: Int, height: Int): Int {
    val infos = try {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
    } catch (e: RuntimeException) {
        return ENCODER_NOT_FOUND
    }
    var found = false
    for (info in infos) {
        if (!info.isEncoder) continue
        if (info.supportedTypes.none { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true) }) continue
        found = true
        val caps = try {
            info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities
        } catch (e: IllegalArgumentException) {
            null
        } ?: continue
        if (caps.isSizeSupported(width, height)) return ENCODER_OK
    }
    return if (found) ENCODER_SIZE_UNSUPPORTED else ENCODER_NOT_FOUND
}
