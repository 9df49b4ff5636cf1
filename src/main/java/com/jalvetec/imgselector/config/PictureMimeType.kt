package com.jalvetec.imgselector.config

/** Kinds of media the picker shows, and checks on paths and MIME types. */
object PictureMimeType {
    const val TYPE_ALL = 0
    const val TYPE_IMAGE = 1
    const val TYPE_VIDEO = 2

    @JvmStatic
    fun ofAll(): Int = TYPE_ALL

    @JvmStatic
    fun ofImage(): Int = TYPE_IMAGE

    @JvmStatic
    fun ofVideo(): Int = TYPE_VIDEO

    /** A remote http(s) address rather than a local path. */
    @JvmStatic
    fun isHttp(path: String?): Boolean =
        path != null && (path.startsWith("http://", true) || path.startsWith("https://", true))

    @JvmStatic
    fun isGif(mimeType: String?): Boolean = mimeType.equals("image/gif", true)

    @JvmStatic
    fun isVideo(mimeType: String?): Boolean = mimeType?.startsWith("video", true) == true

    @JvmStatic
    fun isImage(mimeType: String?): Boolean = mimeType?.startsWith("image", true) == true
}
