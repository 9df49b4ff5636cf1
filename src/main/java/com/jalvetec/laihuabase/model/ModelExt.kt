/*
 * Extension functions and properties over the media model that resolve material URLs and
 * durations, sort transform effect types, and pick Lottie raw resources by scene orientation. They
 * also turn gesture materials into Hand objects and map URLs to local cache paths. They collect
 * timed Sound entries for video content that carries an audio track. For video and photo-frame
 * sprites, addSoundToList checks the cached file with hasAudioTrack, then addSound places the
 * sound in milliseconds from the scene start. Lookups read shared state from CacheMgr and
 * SceneEntitySetMgr.
 */
package com.jalvetec.laihuabase.model

import android.media.MediaExtractor
import android.media.MediaFormat

import com.android.laihuabase.R
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.leftIn
import com.jalvetec.laihuabase.constants.ValueOf.SoundType.Companion.common
import com.jalvetec.laihuabase.constants.ValueOf.SoundType.Companion.video
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.bottomIn
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.clipboard
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.fadeIn
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.hands
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.none
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.poof
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.pullDown
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.rightIn
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.roller
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.spiralz
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.swipe
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.upIn
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.whiteColorSmear
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.zoomIn
import com.jalvetec.laihuabase.constants.ValueOf.TransformType.Companion.zoomOut
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.xlog.JalvetecLogger

import java.io.File
import java.util.ArrayList
import kotlin.math.roundToInt

val translateEnterEffectType = arrayOf(leftIn, upIn, rightIn, bottomIn)
val sizeEffectType = arrayOf(zoomIn, zoomOut)
val lottieEffectType = arrayOf(poof, whiteColorSmear, spiralz, roller, hands, clipboard, pullDown)
/**
 * Spreads every group into one array, and inToOutType rejects any type not in it.
 */
val enterEffectType = arrayOf(*translateEnterEffectType, *sizeEffectType, fadeIn, swipe, *lottieEffectType)

fun MediaMaterial.fullUrl(): String {
    // Relative URLs get the resource base URL prepended, while full URLs come back unchanged.
    return if (com.jalvetec.laihuabase.utils.isFullUrl(url)) url else UrlHelper.getResourceUrl() + url
}

fun MediaMaterial.durationStr(): String {
    // Rounds to whole seconds, so 125.6 becomes 126, giving m=2, s=6 and "02:06". Minutes are not
    // capped, so 3700 gives "61:40".
    val value = this.duration.roundToInt()
    val m = value / 60
    val s = value - m * 60
    return m.timeStr() + ":" + s.timeStr()
}

// Pads single-digit values with a leading zero
private fun Int.timeStr(): String = if (this < 10) "0$this" else toString()

/**
 * True for any non-null effect whose type is not none.
 */
fun TransformEffect?.isEnterEffect(): Boolean = this != null && type != none

/**
 * Same check as isEnterEffect.
 */
fun TransformEffect?.isExitEffect(): Boolean = this != null && type != none

fun String.inToOutType(): String {
    if (!enterEffectType.contains(this)) {
        throw IllegalArgumentException("Unknown enter type $this")
    }
    // A type that passes the contains check but has no entry in the lazily built map throws
    // NullPointerException here.
    return effectTypeMap[this]!!
}

// Maps each enter effect type to its matching exit effect type
private val effectTypeMap: Map<String, String> by lazy { createEffectTypeMap() }

fun String.isLottieTransform(): Boolean {
    return lottieEffectType.contains(this)
}

fun String.getLottieId(): Int {
    // Builds the map on each call, reading orientation from SceneEntitySetMgr at call time. A
    // non-Lottie type throws at the !!.
    return mapOf(
            whiteColorSmear to if (SceneEntitySetMgr.isVertical()) R.raw.white_ver else R.raw.white_hor,
            poof to if (SceneEntitySetMgr.isVertical()) R.raw.poof_ver else R.raw.poof_hor,
            spiralz to if (SceneEntitySetMgr.isVertical()) R.raw.spiralz_ver else R.raw.spiralz_hor,
            roller to if (SceneEntitySetMgr.isVertical()) R.raw.roller_ver else R.raw.roller_hor,
            hands to if (SceneEntitySetMgr.isVertical()) R.raw.hands_ver else R.raw.hands_hor,
            clipboard to if (SceneEntitySetMgr.isVertical()) R.raw.clap_board_ver else R.raw.clap_board_hor,
            pullDown to if (SceneEntitySetMgr.isVertical()) R.raw.pull_down_ver else R.raw.pull_down_hor
    )[this]!!
}

fun GestureMaterial.isEmpty(): Boolean {
    // toHand relies on this check before it dereferences url_1 and nibCoord_1 with !!.
    return id.isBlank()
            || url_1.isNullOrBlank()
            || nibCoord_1.isNullOrBlank()
}

fun GestureMaterial.toHand(): Hand? {
    if (isEmpty()) {
        return null
    }
    val coord = coord
    return Hand(coord.first, coord.second, url_1!!)
}

val GestureMaterial.coord: Pair<Float, Float>
    get() {
        // Expects "x,y", so "12.5,30" gives (12.5f, 30f). A non-numeric part throws
        // NumberFormatException, and fewer than two parts throw IndexOutOfBoundsException.
        val coord = nibCoord_1!!.split(",").map { it.toFloat() }
        return Pair(coord[0], coord[1])
    }

val VideoSprite.filePath: String
    get() = CacheMgr.getFileLocalFilePath(url)

val String.cachePath: String
    get() = CacheMgr.getFileLocalFilePath(this)

val String.cacheAudioPath: String
    get() {
        // Prefers the audio cache path and falls back to the general cache path when no file
        // exists there.
        val filePath = CacheMgr.getAudioFilePath(this)
        if (!File(filePath).exists()) {
            return CacheMgr.getFileLocalFilePath(this)
        }
        return filePath
    }

val String.cacheTempAudioPath: String
    get() = CacheMgr.getAudioTempFilePath(this)

fun Scene.addSoundToList(list: ArrayList<Sound>, sceneStartTime: Int) {
    for (sprite in sprites) {
        if (sprite is VideoSprite) {
            if (hasAudioTrack(sprite.url.cachePath)) {
                addSound(sceneStartTime, list, sprite, sprite.url, sprite.volume)
            }
        } else if (sprite is PhotoFrameSprite) {
            val fillContent = sprite.fillContent
            // Photo frames add sound only for unmuted video fill content, always at volume 100.
            if (fillContent != null && isVideo(fillContent) && !fillContent.isMute && hasAudioTrack(fillContent.url.cachePath)) {
                addSound(sceneStartTime, list, sprite, fillContent.url, 100)
            }
        }
    }
}

private fun addSound(sceneStartTime: Int, list: ArrayList<Sound>, sprite: Sprite, path: String, volume: Int) {
    // The sound starts after the enter effect and ends before the exit effect. With a scene start
    // of 5000, a sprite start of 2s and a 0.5s enter effect, it starts at 7500. With an end of 6s
    // and a 1s exit effect, it ends at 10000.
    val startTime = sceneStartTime + sprite.startTime.secToMills() + (sprite.enterEffect?.duration?.secToMills() ?: 0)
    val endTime = sceneStartTime + sprite.localData.endTime.secToMills() - (sprite.exitEffect?.duration?.secToMills() ?: 0)
    JalvetecLogger.d("addSound voulme $volume")
    list.add(Sound("", path, startTime, endTime, 0f, 0f, video, "默认标题", true, volume, false))
}

fun hasAudioTrack(path: String): Boolean {
    // A missing file returns false without creating an extractor.
    if (!path.isFileExists()) return false
    var hasAudioTrack = false
    val extractors = MediaExtractor()
    try {
        extractors.setDataSource(path)
        val trackList = ArrayList<Int>()
        for (i in 0 until extractors.trackCount) {
            val format = extractors.getTrackFormat(i)
            // Stops at the first track whose MIME type starts with "audio/". If setDataSource or a
            // track read throws, the trace is printed and the result found so far is returned.
            if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                hasAudioTrack = true
            }
            if (hasAudioTrack) {
                break
            }
            trackList.add(i)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Releases the extractor on every path, including after an exception.
        extractors.release()
    }
    return hasAudioTrack
}

val Sound.path: String
    get() {
        // Video sounds use the general cache path. Common sounds already under FILE_CACHE_PATH are
        // used as they are, and all other types go through the audio cache lookup.
        return when (type) {
            video -> {
                this.url.cachePath
            }
            common -> {
                if (url.startsWith(StorageConstants.FILE_CACHE_PATH)) this.url else this.url.cacheAudioPath
            }
            else -> {
                this.url.cacheAudioPath
            }
        }
    }

// Ratios close to 1 are treated as fully opaque
fun generateAlpha(ratio: Float): Int {
    // 0.96 gives 255, and 0.5 gives 127 because 127.5 is truncated.
    val ratio2 = if (ratio >= 0.95f) 1f else ratio
    return (ratio2 * 255f).toInt()
}

/**
 * Truncates toward zero, so 1.2345 gives 1234.
 */
fun Float.secToMills() = (this * 1000).toInt()
