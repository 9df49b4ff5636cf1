/*
 * Wraps one IMediaMetadataRetriever chosen at construction and forwards every call to it. Any
 * exception is caught and logged through JalvetecLogger, tag first and then the message, instead
 * of being thrown. The constructor is private, so instances come only from the companion create
 * functions. Because failures are swallowed, a bad source does not surface at setDataSource.
 * Callers see it only as null from the getters or as whatever the inner retriever returns
 * afterwards.
 */
package com.jalvetec.framework.utils.video

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.Surface
import com.jalvetec.xlog.JalvetecLogger
import java.io.FileDescriptor

/**
 * 自适应处理
 */
class MediaMetadataRetrieverCompat private constructor(type: Int) : IMediaMetadataRetriever {
    /**
     * TAG
     */
    private val TAG = javaClass.simpleName

    /**
     * MediaMetadataRetriever
     */
    private var mMediaMetadataRetriever: IMediaMetadataRetriever

    /**
     * Chooses the backend from type. AUTOMATIC (0) checks for an h264 codec, using
     * ExactMediaMetadataRetriever when one exists and FFmpegMediaMetadataRetriever otherwise.
     * FFMPEG (2) always gives FFmpeg. ANDROID (1), or any other value such as 5, gives
     * ExactMediaMetadataRetriever.
     */
    init {
        this.mMediaMetadataRetriever = if (type == MediaMetadataRetrieverCompat.AUTOMATIC) {
            if (MediaCodecSupportUtils.isSupportCodec("h264")) {
                ExactMediaMetadataRetriever()
            } else {
                FFmpegMediaMetadataRetriever()
            }
        } else if (type == MediaMetadataRetrieverCompat.FFMPEG) {
            FFmpegMediaMetadataRetriever()
        } else {
            if (type == MediaMetadataRetrieverCompat.ANDROID) {
                ExactMediaMetadataRetriever()
            } else ExactMediaMetadataRetriever()
        }
    }

    /**
     * Catching Exception means the IllegalArgumentException and IOException declared by the
     * interface never reach the caller. The same holds for every setDataSource overload below.
     */
    override fun setDataSource(path: String) {
        try {
            mMediaMetadataRetriever.setDataSource(path)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }

    }

    override fun setDataSource(uri: String, headers: Map<String, String>) {
        try {
            mMediaMetadataRetriever.setDataSource(uri, headers)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
    }

    override fun setDataSource(fd: FileDescriptor) {
        try {
            mMediaMetadataRetriever.setDataSource(fd)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
    }

    override fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        try {
            mMediaMetadataRetriever.setDataSource(fd, offset, length)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }

    }

    override fun setDataSource(context: Context, uri: Uri) {
        try {
            mMediaMetadataRetriever.setDataSource(context, uri)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
    }

    /**
     * A null result can mean either that the inner retriever returned null or that it threw. The
     * caller cannot tell the two apart, and the same is true of every getter here.
     */
    override fun getFrameAtTime(): Bitmap? {
        try {
            return mMediaMetadataRetriever.getFrameAtTime()
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
        return null
    }

    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        try {
            return mMediaMetadataRetriever.getFrameAtTime(timeUs, option)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
        return null
    }

    override fun getScaledFrameAtTime(timeUs: Long, width: Int, height: Int): Bitmap? {
        try {
            return mMediaMetadataRetriever.getScaledFrameAtTime(timeUs, width, height)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
        return null
    }

    override fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? {
        try {
            return mMediaMetadataRetriever.getScaledFrameAtTime(timeUs, option, width, height)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
        return null
    }

    /**
     * Errors from the inner setSurface, such as one raised on an unsupported level, are logged and
     * dropped.
     */
    override fun setSurface(surface: Surface) {
        try {
            mMediaMetadataRetriever.setSurface(surface)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
    }

    override fun getEmbeddedPicture(): ByteArray? {
        try {
            return mMediaMetadataRetriever.getEmbeddedPicture()
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
        return null
    }

    /**
     * Like the other getters, a failure here yields null, the same as when the key is absent.
     */
    override fun extractMetadata(key: Int): String? {
        try {
            return mMediaMetadataRetriever.extractMetadata(key)
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
        return null
    }

    /**
     * The inner reference is kept after release, and a failure while releasing is only logged.
     */
    override fun release() {
        try {
            mMediaMetadataRetriever.release()
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e.message)
        }
    }

    /**
     * These are the type codes accepted by create(type) and tested in init.
     */
    companion object {
        val AUTOMATIC = 0
        val ANDROID = 1
        val FFMPEG = 2

        /**
         * This is the same as create(AUTOMATIC), so the backend depends on whether the device has
         * an h264 codec.
         */
        fun create(): IMediaMetadataRetriever {
            return MediaMetadataRetrieverCompat(MediaMetadataRetrieverCompat.AUTOMATIC)
        }

        /**
         * Any type other than AUTOMATIC or FFMPEG yields the ExactMediaMetadataRetriever backend.
         */
        fun create(type: Int): IMediaMetadataRetriever {
            return MediaMetadataRetrieverCompat(type)
        }
    }

}
