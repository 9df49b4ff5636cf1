/*
 * Answers questions about a path string: whether it names video, image, GIF, audio, JSON, SVG or
 * font content, and what its file, cache path and bare name are. When a file exists at the path,
 * isImage, isGif and isAudio compare the hex string from byteToHexString(getFileHeadString(file))
 * against header prefixes, while isVideo checks the suffix and then asks VideoDemuxer to validate
 * the file. With no file at the path, these checks fall back to matching suffixes on the
 * lowercased string. isJson, isSvg and isFont look at the suffix alone.
 */
package com.jalvetec.laihuabase.utils

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import java.io.File

private const val TAG = "StringExt"

/**
 * For an existing file, a matching suffix only leads to VideoDemuxer.checkVideoValid, which
 * decides the result; no matching suffix, or an exception, gives false. A path with no file passes
 * on its suffix alone.
 */
fun String?.isVideo(): Boolean {
    if (this == null) {
        return false
    }
    if (isFileExists()) {
        try {
            for (type in ValueOf.SUPPORT_FILE_TYPE.VIDEO_SUFFIX_TYPE) {
                if (toLowerCase().endsWith(type)) {
                    return VideoDemuxer.checkVideoValid(this)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
    for (type in ValueOf.SUPPORT_FILE_TYPE.VIDEO_SUFFIX_TYPE) {
        if (toLowerCase().endsWith(type)) {
            return true
        }
    }
    return false
}

fun String?.isImage(): Boolean {
    if (this == null) {
        return false
    }

    // An existing file is judged only by its header, so a renamed image is still recognised, and
    // an empty header string means false even if the name has an image suffix.
    if (isFileExists()) {
        val file = getExistFile()
        val fileHead = byteToHexString(getFileHeadString(file))
        JalvetecLogger.d(TAG, "isImage fileHead = $fileHead")
        if (fileHead.isNotEmpty()) {
            ValueOf.SUPPORT_FILE_TYPE.IMAGE_MINE_HEAD_LIST.forEach {
                if (fileHead.startsWith(it)) {
                    return true
                }
            }
        }
        return false
    } else {
        for (type in ValueOf.SUPPORT_FILE_TYPE.IMAGE_SUFFIX_TYPE) {
            if (toLowerCase().endsWith(type)) {
                return true
            }
        }
    }
    return false
}

fun String?.isJson(): Boolean {
    if (this == null) {
        return false
    }
    // No dot is required, so a name like "a.geojson" also counts.
    return toLowerCase().endsWith("json")
}

fun String?.isSvg(): Boolean {
    if (this == null) {
        return false
    }
    return toLowerCase().endsWith(".svg")
}

fun String?.isGif(): Boolean {
    if (this == null) {
        return false
    }

    if (isFileExists()) {
        val file = getExistFile()
        val fileHead = byteToHexString(getFileHeadString(file))
        JalvetecLogger.d(TAG, "isGif fileHead = $fileHead")
        // GIF files start with the bytes "GIF8"
        return if (fileHead.isNotEmpty()) {
            fileHead.startsWith("47494638")
        } else {
            false
        }
    } else {
        // The suffix test is used only when nothing exists at the path.
        return toLowerCase().endsWith(".gif")
    }
}

fun String?.isAudio(): Boolean {
    if (this == null) {
        return false
    }
    // Same order as isImage, header first and suffix second, using the audio lists.
    if (isFileExists()) {
        val file = getExistFile()
        val fileHead = byteToHexString(getFileHeadString(file))
        JalvetecLogger.d(TAG, "isAudio fileHead = $fileHead")
        if (fileHead.isNotEmpty()) {
            ValueOf.SUPPORT_FILE_TYPE.AUDIO_MINE_HEAD_LIST.forEach {
                if (fileHead.startsWith(it)) {
                    return true
                }
            }
        }
        return false
    } else {
        for (type in ValueOf.SUPPORT_FILE_TYPE.AUDIO_SUFFIX_TYPE) {
            if (toLowerCase().endsWith(type)) {
                return true
            }
        }
        return false
    }
}

fun String?.isFont(): Boolean {
    // Blank strings also return false; the test is "ttf" without a dot, after lowercasing, so
    // "Font.TTF" is true.
    if (this.isNullOrBlank()) {
        return false
    }
    return toLowerCase().endsWith("ttf")
}

/**
 * Function form of [getRealUrl] for callers that pass the path.
 */
fun getRealUrl(url: String?): String = url.getRealUrl()


/**
 * The receiver, null included, is passed to FileTools.exists as it is.
 */
fun String?.isFileExists(): Boolean {
    return FileTools.exists(this)
}

/** Function form of [isFileExists]. */
@JvmName("isFileExistsOf")
fun isFileExists(path: String?): Boolean = path.isFileExists()

/**
 * Builds a File without checking the disk; the type checks above call it only after
 * isFileExists().
 */
fun String.getExistFile(): File {
    return File(this)
}

/**
 * Returns null for null or empty input and for a path with nothing on disk, so a non-null result
 * always exists at the time of the check.
 */
fun String?.getFile(): File? {
    if (isNullOrEmpty()) {
        return null
    }
    val file = File(this)
    if (file.exists()) {
        return file
    }
    return null
}

fun String?.getNotNull(): String {
    if (this == null || this.isNullOrEmpty()) {
        return ""
    } else {
        return this
    }
}

/**
 * The hash is widened to Long before abs, so Int.MIN_VALUE becomes 2147483648 and no minus sign
 * enters the name. Two strings with equal hashes share one path on the same day.
 */
fun String.getAudioPath(): String {
    // All digits of the hash are kept. The same string on the same day yields the
    // same path.
    var randomStr = Math.abs(hashCode().toLong()).toString()
    // Example: a hash of -123 gives "split_audio" + the date digits + "123" + ".wav", placed under
    // AUDIO_CACHE_PATH.
    val newStr = "split_audio" + DateTools.getYMDNum(System.currentTimeMillis()) + randomStr
    return StorageConstants.AUDIO_CACHE_PATH + newStr + ".wav"
}

fun String.getPathName(): String {
    var videoName = this
    var index = videoName.lastIndexOf("/")
    // The test is index > 0, so "/a.mp4", whose only slash is first, is returned with the slash
    // kept; a string with no slash is returned unchanged.
    if (index > 0) {
        videoName = videoName.substring(index + 1, videoName.length)
    }
    return videoName
}

fun String.getVideoNoSuffixName(): String {
    var videoName = this
    var index = videoName.lastIndexOf(".")
    // Cuts at the last dot, so "a.b.mp4" gives "a.b"; a name starting with its only dot, like
    // ".mp4", is kept whole, and a dot in a directory part is cut there too, e.g. "dir.x/file"
    // gives "dir".
    if (index > 0) {
        videoName = videoName.substring(0, index)
    }
    return videoName
}

fun String.getShareUrl() {

}
