package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import java.io.File
import java.io.Serializable

/**
 * A sound of the template. startTime / endTime: where it plays in the film (ms);
 * playStartTime / playEndTime: the part of the audio file used (s), both 0 = the whole file.
 */
data class Sound(
    var id: String = "",
    var url: String = "",
    var startTime: Int = 0,
    var endTime: Int = 0,
    var playStartTime: Float = 0f,
    var playEndTime: Float = 0f,
    var type: String = ValueOf.SoundType.background,
    var title: String = "",
    var isLoop: Boolean? = true,
    var volume: Int = 100,
    var isLocal: Boolean = false,
    var enableSound: Boolean = true
) : Serializable {
    constructor(relativeUrl: String, type: String) : this(url = relativeUrl, type = type)
}

/** A clipped sound uses only part of its file. */
fun Sound.isClip(): Boolean = playEndTime > playStartTime && (playStartTime > 0f || playEndTime > 0f)

/**
 * Local file of the sound: its clipped copy when one was made, else the url itself when it is a
 * file, else its cache path (see Sound.path).
 */
fun Sound.getPath(): String {
    if (isClip()) {
        val clip = CacheMgr.getAudioTempFilePath(url)
        if (File(clip).exists()) return clip
    }
    if (File(url).exists()) return url
    return path
}

/** A url's cache path in the file cache. */
fun String.getCachePath(): String = CacheMgr.getFileLocalFilePath(this)
