/*
 * Reads video and audio track properties from media files through MediaExtractor and
 * MediaMetadataRetriever. Most functions open their own extractor or retriever and release it on
 * every exit path. The exception is videoMediaExtractor, which configures a caller-owned extractor
 * and leaves it on the first video track. The MediaFormat extension properties supply width,
 * height, duration, frame rate and rotation to these functions, and preSyncTime seeks an already
 * prepared extractor to a keyframe.
 */
package com.jalvetec.laihuabase.utils

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.mime
import java.io.IOException

/**
 * A format without this key reports a rotation of 0.
 */
private const val KEY_ROTATION = "rotation-degrees"

/**
 * 获取视频分辨率
 */
fun videoDimension(videoPath: String): Pair<Int, Int> {
    val videoMediaExtractor = MediaExtractor()
    try {
        videoMediaExtractor.setDataSource(videoPath)
    } catch (e: Exception) {
        videoMediaExtractor.release()
        throw e
    }

    // Only the first video track counts. A 90 or 270 degree rotation swaps the pair, so a
    // 1920x1080 track rotated 90 returns (1080, 1920).
    for (i in 0 until videoMediaExtractor.trackCount) {
        val format = videoMediaExtractor.getTrackFormat(i)
        val mimeType = format.getString(MediaFormat.KEY_MIME)
        if (mimeType.startsWith("video/")) {
            videoMediaExtractor.release()

            if (format.rotation == 90 || format.rotation == 270) {
                return Pair(format.height, format.width)
            } else {
                return Pair(format.width, format.height)
            }
        }
    }

    videoMediaExtractor.release()
    throw IOException("No video track.path ${videoPath}")
}

/**
 * 获取视频码率
 */
fun videoBitRate(videoPath: String): Int {
    val mediaMetadataRetriever = MediaMetadataRetriever()
    try {
        mediaMetadataRetriever.setDataSource(videoPath)
    } catch (e: Exception) {
        mediaMetadataRetriever.release()
        throw e
    }
    // A missing or non-numeric bitrate ends in the catch and returns 0 instead of throwing.
    return try {
        val bitrate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
        bitrate.toInt()
    } catch (e: Exception) {
        0
    } finally {
        mediaMetadataRetriever.release()
    }
}

/**
 * 初始化视频MediaExtractor,用于获取视频相关信息
 */
fun videoMediaExtractor(videoPath: String, mediaExtractor: MediaExtractor): Int {
    // Returns the selected track index, or -1 when there is no video track or setDataSource fails.
    // The extractor is never released here, so the caller must release it.
    try {
        mediaExtractor.setDataSource(videoPath)
        val trackCount = mediaExtractor.trackCount
        for (i in 0 until trackCount) {
            val format = mediaExtractor.getTrackFormat(i)
            val mimeType = format.getString(MediaFormat.KEY_MIME)
            if (mimeType.startsWith("video/")) {
                mediaExtractor.selectTrack(i)
                return i
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return -1
}

val MediaFormat.width get() = getInteger(MediaFormat.KEY_WIDTH)
val MediaFormat.height get() = getInteger(MediaFormat.KEY_HEIGHT)
val MediaFormat.duration get() = getLong(MediaFormat.KEY_DURATION)
/**
 * Formats without a frame-rate key give 0 rather than an exception.
 */
val MediaFormat.fps get() = try {
    getInteger(MediaFormat.KEY_FRAME_RATE)
} catch (e: Exception) {
    0
}

val MediaFormat.rotation get() = if (containsKey(KEY_ROTATION)) getInteger(KEY_ROTATION) else 0

/**
 * 精准跳转， 寻找视频前一个关键帧
 */
fun MediaExtractor.preSyncTime(timeUs: Long): Long {
    // Seeks to the keyframe at or before timeUs. A negative sampleTime means no sample is
    // available; it is logged with the track duration and still returned.
    seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    val sampleTime = sampleTime
    if (sampleTime < 0) {
        val trackIndex = sampleTrackIndex
        val duration = if (trackIndex >= 0) getTrackFormat(trackIndex).duration.toString() else "unknown"
        JalvetecLogger.e("Get pre sync time error.timeUs ${timeUs} duration ${duration}")
    }
    return sampleTime
}

/**
 * Returns 0 for a missing file and throws when no track matches. Only Type.Audio searches audio
 * tracks; any other type searches video tracks.
 */
fun mediaDuration(path: String, type: Type) : Long {
    if (!isFileExists(path)) return 0L

    val mediaExtractor = MediaExtractor()
    val mimePrefix = if (type == Type.Audio) "audio/" else "video/"

    try {
        mediaExtractor.setDataSource(path)
        for (i in 0 until mediaExtractor.trackCount) {
            val format = mediaExtractor.getTrackFormat(i)
            val mime = format.mime
            if (mime.startsWith(mimePrefix)) {
                // Converts microseconds to milliseconds, so 5,000,000 becomes 5000.
                return format.duration / 1000
            }
        }
    } finally {
        mediaExtractor.release()
    }

    throw RuntimeException("Error to get $path $type duration!")
}
