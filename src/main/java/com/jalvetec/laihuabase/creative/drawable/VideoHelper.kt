/*
 * Produces bitmaps of a video file at a requested scene time. VideoKit supplies one frame at a
 * time, while a VideoDecoder streams frames continuously; staticMode and
 * SceneEntitySetMgr.useNewVideoDecoder choose between them. preLoad stores the mode and callback,
 * fits the time to the lazily read duration, then creates and keeps whichever backend it needs
 * until release. Delivered frames go to the current callback and are cached in LhBitmapManager
 * under the path.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat

import com.jalvetec.egltools.gl.shader.BaseShader
import com.jalvetec.egltools.gl.shader.Shader
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.video.decode.gl.BaseFilter
import com.linx.mediakit.VideoKit
import com.linx.mediakit.getDuration
import com.video.decode.VideoDecoder

import io.reactivex.Completable

import kotlin.math.abs
import kotlin.math.min

class VideoHelper(
    val path: String,
    val width: Int,
    val height: Int,
    val shader: Shader = BaseShader(),
    val filter: BaseFilter = BaseFilter(),
    val isLooper: Boolean = true
) {

    /**
     * Only the last track whose MIME type starts with "video/" sets this, as its getDuration value
     * divided by 1000. preLoad multiplies by the same 1000 before update. If no video track is
     * found or extraction throws, a RuntimeException follows, and a throwing lazy caches nothing.
     */
    val duration: Long by lazy {
        var videoDuration = -1L
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            val trackCount = extractor.trackCount
            for (index in 0 until trackCount) {
                val trackFormat = extractor.getTrackFormat(index)
                if (trackFormat.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                    videoDuration = trackFormat.getDuration() / 1000
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            extractor.release()
        }
        if (videoDuration == -1L) {
            throw RuntimeException("Fetch video $path duration error.UserID:${AccountUtils.getUserId()}")
        }
        videoDuration
    }
    /**
     * The decoder callback reads this when each frame arrives, so a later preLoad swaps the
     * receiver without rebuilding the decoder.
     */
    var callback: ((Bitmap) -> Unit)? = null
    var staticMode = false

    private var videoKit: VideoKit? = null
    private var videoDecoder: VideoDecoder? = null

    /**
     * Inside apply, width and height are the decoder's own, read after setDataSource. If the
     * aspect ratios differ by more than 0.05, the video is fitted inside the target: 1920x1080
     * into 1000x1000 scales by 0.52 to 1000x562. With matching ratios and a target no larger in
     * one dimension, the target is used: 1920x1080 becomes 1280x720.
     */
    private fun newVideoDecoder(path: String): VideoDecoder {
        return VideoDecoder(filter).apply {
            setDataSource(path)
            var displayWidth = this.width
            var displayHeight = this.height
            val targetWidth = this@VideoHelper.width
            val targetHeight = this@VideoHelper.height
            val rate = targetWidth * 1.0f / targetHeight
            if (abs(displayWidth * 1.0f / displayHeight - rate) > 0.05f) {
                val scale = min(targetWidth / displayWidth.toFloat(), targetHeight / displayHeight.toFloat())
                displayWidth = (displayWidth * scale).toInt()
                displayHeight = (displayHeight * scale).toInt()
            } else if (targetWidth > 0 && targetHeight > 0 &&
                (targetWidth <= displayWidth || targetHeight <= displayHeight)
            ) {
                displayWidth = targetWidth
                displayHeight = targetHeight
            }
            setSurfaceSize(displayWidth, displayHeight)
            addCallback {
                this@VideoHelper.callback?.invoke(it)
                LhBitmapManager.putBitmapKey(path, it)
            }
            start()
        }
    }

    private fun newVideoKit(path: String): VideoKit {
        return VideoKit(path, shader, width, height)
    }

    /**
     * For VideoKit the Completable finishes after callback gets the frame, while the decoder path
     * completes at once. With duration 4000, -5 maps to 0, 9500 wraps to 1500 when looping, and
     * 4000 stays.
     */
    fun preLoad(
        sceneTime: Long,
        staticMode: Boolean,
        isFromSeek: Boolean = false,
        callback: (Bitmap) -> Unit
    ): Completable {
        this.staticMode = staticMode
        this.callback = callback
        // A valid cached bitmap answers before duration is read, so the file is never opened.
        if (staticMode) {
            val bitmap = LhBitmapManager.getBitmap(path)
            if (ImageUtils.isValidateBitmap(bitmap)) {
                callback(bitmap!!)
                return Completable.complete()
            }
        }
        println("duration = $duration")
        var frameTime = if (sceneTime < 0) {
            0L
        } else if (sceneTime > duration) {
            if (isLooper) {
                sceneTime % duration
            } else {
                release()
                return Completable.complete()
            }
        } else {
            sceneTime
        }
        if (SceneEntitySetMgr.useNewVideoDecoder) {
            if (staticMode) {
                videoKit = videoKit ?: newVideoKit(path)
                return videoKit!!.getFrame(frameTime).flatMapCompletable {
                    callback(it.second)
                    if (staticMode) {
                        release()
                    }
                    LhBitmapManager.putBitmapKey(path, it.second)
                    Completable.complete()
                }
            } else {
                // Seek calls skip this, so they neither create the decoder nor move it.
                if (!isFromSeek) {
                    videoDecoder = videoDecoder ?: newVideoDecoder(path)
                    videoDecoder!!.update(frameTime * 1000L)
                }
            }
        } else {
            // Only static mode caches and releases here, so playback reuses the same VideoKit.
            videoKit = videoKit ?: newVideoKit(path)
            return videoKit!!.getFrame(frameTime).flatMapCompletable {
                callback(it.second)
                if (staticMode) {
                    LhBitmapManager.putBitmapKey(path, it.second)
                    release()
                }
                Completable.complete()
            }
        }
        return Completable.complete()
    }

    fun release() {
        videoKit?.release()
        videoKit = null
        videoDecoder?.stop()
        videoDecoder = null
    }
}
