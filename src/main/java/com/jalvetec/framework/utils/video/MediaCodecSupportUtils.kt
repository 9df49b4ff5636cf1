/*
 * Reports whether any codec on the device lists the MIME type mapped from a short codec name. For
 * example, "h264" becomes "video/avc", and every codec's supported types are compared against it.
 */
package com.jalvetec.framework.utils.video

import android.media.MediaCodecList

/**
 * 判断是否支持特定视频编码
 */
object MediaCodecSupportUtils {
    private val codecMap = mapOf("h264" to "video/avc")

    fun isSupportCodec(codecName: String): Boolean {
        var foundCodec = false
        // ALL_CODECS lists both encoders and decoders, so a match from either side counts as
        // supported.
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = codecList.codecInfos
        for (codecInfo in codecInfos) {
            val types = codecInfo.supportedTypes
            for (type in types) {
                if (type == findVideoCodecName(codecName)) {
                    foundCodec = true
                    // This break leaves only the inner loop. The outer loop keeps scanning, but
                    // foundCodec can no longer go back to false.
                    break
                }
            }
        }
        return foundCodec
    }

    private fun findVideoCodecName(codecName: String): String? {
        if (codecMap.containsKey(codecName)) {
            return codecMap[codecName]
        }
        return ""
    }
}
