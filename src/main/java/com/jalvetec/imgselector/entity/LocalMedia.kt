package com.jalvetec.imgselector.entity

import java.io.Serializable

/** One picture or video on the device, as the picker lists and returns it. Duration is in milliseconds. */
class LocalMedia(
    var path: String = "",
    var mimeType: String = "",
    var duration: Long = 0L,
    var width: Int = 0,
    var height: Int = 0
) : Serializable {
    var id: Long = 0L
    var size: Long = 0L
    var folderName: String = ""
    /** Path of the compressed copy when the picker compressed the picture, else null. */
    var compressPath: String? = null
    var isCompressed: Boolean = false
    var isChecked: Boolean = false

    /** The file to use: the compressed copy when there is one, else the original. */
    val availablePath: String get() = if (isCompressed && !compressPath.isNullOrEmpty()) compressPath!! else path

    override fun equals(other: Any?): Boolean = other is LocalMedia && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = "LocalMedia(path=$path, mimeType=$mimeType, duration=$duration, ${width}x$height)"
}
