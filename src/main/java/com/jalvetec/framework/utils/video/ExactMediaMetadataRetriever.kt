/*
 * Forwards every call to one wrapped platform MediaMetadataRetriever, so each frame or metadata
 * query reads from whichever data source was set last. Callers keep the platform's order: one
 * setDataSource overload before any query, then release at the end, after which the wrapped
 * retriever is not used again. The only call that does not forward is setSurface, which does
 * nothing.
 */
package com.jalvetec.framework.utils.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.Surface
import java.io.FileDescriptor

/**
 * IMediaMetadataRetriever on Android's own MediaMetadataRetriever. Option values and metadata
 * keys of IMediaMetadataRetriever are the platform's, so they pass through unchanged.
 */
class ExactMediaMetadataRetriever : IMediaMetadataRetriever {

    private val retriever = MediaMetadataRetriever()

    override fun setDataSource(path: String) {
        retriever.setDataSource(path)
    }

    override fun setDataSource(uri: String, headers: Map<String, String>) {
        retriever.setDataSource(uri, headers)
    }

    override fun setDataSource(fd: FileDescriptor) {
        retriever.setDataSource(fd)
    }

    override fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        retriever.setDataSource(fd, offset, length)
    }

    override fun setDataSource(context: Context, uri: Uri) {
        retriever.setDataSource(context, uri)
    }

    override fun getFrameAtTime(): Bitmap? = retriever.frameAtTime

    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = retriever.getFrameAtTime(timeUs, option)

    /**
     * The three-argument form uses OPTION_CLOSEST_SYNC, so the bitmap is the nearest sync frame
     * and may come from a time other than timeUs. Callers that need another choice use the
     * four-argument overload.
     */
    override fun getScaledFrameAtTime(timeUs: Long, width: Int, height: Int): Bitmap? =
        getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height)

    override fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
        retriever.getScaledFrameAtTime(timeUs, option, width, height)

    /**
     * The platform retriever draws into no surface: frames come back as bitmaps only.
     */
    override fun setSurface(surface: Surface) {
    }

    override fun getEmbeddedPicture(): ByteArray? = retriever.embeddedPicture

    override fun extractMetadata(key: Int): String? = retriever.extractMetadata(key)

    override fun release() {
        retriever.release()
    }
}
