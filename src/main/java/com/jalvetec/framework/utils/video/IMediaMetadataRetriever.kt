/*
 * Declares one shared contract for pulling frames, embedded artwork and metadata out of a media
 * source, modelled on Android's MediaMetadataRetriever. MediaMetadataRetrieverCompat implements it
 * and forwards each call to an inner retriever of the same type. Callers choose a source through
 * one of the setDataSource overloads before they ask for frames or metadata, and call release when
 * they are done. The companion constants supply the option codes for frame lookup and the keys for
 * extractMetadata.
 */
package com.jalvetec.framework.utils.video

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.Surface
import androidx.annotation.RequiresApi
import java.io.FileDescriptor
import java.io.IOException

/**
 * 统一的 MediaMetadataRetriever 接口
 */

interface IMediaMetadataRetriever {
    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(path: String)

    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(uri: String, headers: Map<String, String>)

    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(fd: FileDescriptor)

    @TargetApi(Build.VERSION_CODES.M)
    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(fd: FileDescriptor, offset: Long, length: Long)

    @TargetApi(Build.VERSION_CODES.M)
    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(context: Context, uri: Uri)

    /**
     * The no-argument form leaves both the time and the seek option to the implementation.
     */
    fun getFrameAtTime(): Bitmap?

    @TargetApi(Build.VERSION_CODES.O)
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap?

    @TargetApi(Build.VERSION_CODES.O_MR1)
    fun getScaledFrameAtTime(timeUs: Long, width: Int, height: Int): Bitmap?

    @TargetApi(Build.VERSION_CODES.O_MR1)
    fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap?

    @TargetApi(Build.VERSION_CODES.M)
    fun setSurface(surface: Surface)

    //返回内嵌图片数据或者null
    fun getEmbeddedPicture(): ByteArray?

    fun extractMetadata(key: Int): String?

    fun release()

    /**
     * Marks an argument that takes one of the OPTION_ values.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class Option

    /**
     * These values are plain Int getters, not const, so Java callers reach them through the
     * companion instance.
     */
    companion object {
        /**
         * These values are passed as the option argument of getFrameAtTime and
         * getScaledFrameAtTime. They choose which frame near timeUs is returned.
         */
        val OPTION_PREVIOUS_SYNC = 0x00
        val OPTION_NEXT_SYNC = 0x01
        val OPTION_CLOSEST_SYNC = 0x02
        val OPTION_CLOSEST = 0x03

        /**
         * These keys are passed to extractMetadata, which returns the value as a String, or null
         * when it has none.
         */
        val METADATA_KEY_ALBUM = 1
        val METADATA_KEY_ARTIST = 2
        val METADATA_KEY_AUTHOR = 3
        val METADATA_KEY_COMPOSER = 4
        val METADATA_KEY_DATE = 5
        val METADATA_KEY_GENRE = 6
        val METADATA_KEY_TITLE = 7
        val METADATA_KEY_YEAR = 8
        val METADATA_KEY_DURATION = 9
        val METADATA_KEY_NUM_TRACKS = 10
        val METADATA_KEY_WRITER = 11
        val METADATA_KEY_MIMETYPE = 12
        val METADATA_KEY_ALBUMARTIST = 13
        val METADATA_KEY_DISC_NUMBER = 14
        val METADATA_KEY_COMPILATION = 15
        val METADATA_KEY_HAS_AUDIO = 16
        val METADATA_KEY_HAS_VIDEO = 17
        val METADATA_KEY_VIDEO_WIDTH = 18
        val METADATA_KEY_VIDEO_HEIGHT = 19
        val METADATA_KEY_BITRATE = 20
        @RequiresApi(Build.VERSION_CODES.KITKAT)
        val METADATA_KEY_TIMED_TEXT_LANGUAGES = 21
        @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        val METADATA_KEY_IS_DRM = 22
        @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        val METADATA_KEY_LOCATION = 23
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        val METADATA_KEY_VIDEO_ROTATION = 24
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        val METADATA_KEY_CAPTURE_FRAMERATE = 25
    }
}
