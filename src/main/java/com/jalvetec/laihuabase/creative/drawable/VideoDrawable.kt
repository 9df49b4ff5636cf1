/*
 * Draws a video sprite by decoding frames into a FullImageDrawable and rendering that image on
 * demand. Frames come from two sources: a VideoHelper built in createContent, used by preLoad and
 * duration, and a VideoDecodeKit tied to the local file path, used by startDecode and getFrame.
 * Both write the image under mRenderLock, which drawImage holds while rendering. preLoad and
 * startDecode decode only while renderStatus is Drawing and a helper exists, and static mode pins
 * every request to progress 0.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.drawable.path.WipeTool
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderStatus
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.mediocodec.VideoDecodeKit
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.xlog.JalvetecLogger
import com.linx.mediakit.VideoDemuxer
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class VideoDrawable(sprite: VideoSprite) : BaseDrawable(sprite), SpriteRenderer.HandDraw {

    private var videoHelper:VideoHelper? = null
    /**
     * Built on first use with the path current at that moment, and rebuilt when the path changes.
     */
    private var mVideoKitPath: String? = null
    private var mVideoKitInstance: VideoDecodeKit? = null
    /**
     * Synchronized on this so concurrent callers share one kit; a path change destroys the old kit
     * before a kit for the new path is built, and reading this property creates a kit when none
     * exists.
     */
    private val mVideoKit: VideoDecodeKit
        get() = synchronized(this) {
            val currentPath = this.path
            val kit = mVideoKitInstance
            if (kit != null && mVideoKitPath == currentPath) return kit
            kit?.destory()
            VideoDecodeKit(Injection.getAppInject().application, currentPath).apply {
                enableRestart(true)
            }.also {
                mVideoKitInstance = it
                mVideoKitPath = currentPath
            }
        }
    private val mRenderLock = Any()
    /**
     * Looked up on every read, so the kit check above compares against the current cache path.
     */
    private val path get() = CacheMgr.getFileLocalFilePath(sprite.url)
    val width = sprite.localData.viewbox.width().toInt()
    val height = sprite.localData.viewbox.height().toInt()
    /**
     * Zero outside Drawing and when no helper exists.
     */
    val duration: Long
        get() {
            return when (renderStatus) {
                SpriteRenderStatus.Drawing -> videoHelper?.duration ?: 0
                else -> 0
            }
        }
    private var fullImageDrawable = FullImageDrawable(width, height)
    private var isLoadFirstFrame = false

    var drawType = DrawType.Video

    // 擦除效果的进进出出
    private var wipeTool = WipeTool(sprite)
    enum class DrawType {
        Image, Video
    }

    private val viewBox: RectF = sprite.localData.viewbox

    fun preLoad(): Completable {
        return preLoad(0f)
    }

    override fun preLoad(progress: Float, isFromSeek: Boolean): Completable {
        //静态视频已加载过首帧时直接完成
        if (staticMode && fullImageDrawable.isEmptyBitmap() && isLoadFirstFrame) {
            return Completable.complete()
        }

        // With no helper, or outside Drawing, this completes at once without decoding; a thrown
        // exception also becomes a completed Completable, so callers never receive an error.
        return if (renderStatus == SpriteRenderStatus.Drawing && (videoHelper != null)) {
            val realProgress = if (staticMode) 0f else progress
            // duration 5000 and progress 0.5 give frameTime 2500.
            val frameTime = (duration * realProgress).toLong()
            try {
                videoHelper!!.preLoad(frameTime, staticMode, isFromSeek) {
                    synchronized(mRenderLock) {
                        fullImageDrawable.setImage(it)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Completable.complete()
            }
        } else {
            Completable.complete()
        }
    }

    override fun startDecode(progress: Float, isFromSeek: Boolean) {
        //静态视频已加载过首帧时不再解码
        if (staticMode && fullImageDrawable.isEmptyBitmap() && isLoadFirstFrame) {
            return
        }

        if (renderStatus == SpriteRenderStatus.Drawing && (videoHelper != null)) {
            //真正播放的时候，才进行判断
            val realProgress = if (staticMode) 0f else progress
            // Multiplied by 1000 more than in preLoad: duration 5000 and progress 0.5 give
            // 2,500,000.
            val frameTime = (duration * 1000 * realProgress).toLong()

            try {
                mVideoKit?.run {
                    // When the kit is ready, the buffer subscription is attached before seekTo and
                    // start so decoded frames reach the image; otherwise only the position moves.
                    if (getCurrentStatus() == VideoDecodeKit.DECODE_STATUS_READY) {
                        onBufferReady()
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io())
                                .subscribe({ data ->
                                    synchronized(mRenderLock) {
                                        // Frames whose second element is null are skipped, and the
                                        // previous image stays in place.
                                        data.second?.let { fullImageDrawable.setImage(it) }
                                    }
                                }, {
                                    it.printStackTrace()
                                })
                        seekTo(frameTime)
                        start()
                    } else {
                        if (isFromSeek) {
                            getFrame(frameTime)
                        } else {
                            seekTo(frameTime)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun getFrame(progress: Float, fromSeek: Boolean) {
        mVideoKit?.run {
            val realProgress = if (staticMode) 0f else progress
            val frameTime = (this@VideoDrawable.duration * 1000 * realProgress).toLong()
            this.getFrame(frameTime)
        }
    }

    override fun draw(renderType: RenderType, canvas: Canvas) {
        if (staticMode) {
            // Only static sprites use the wipe effect; video sprites always draw the plain image.
            if (wipeTool.isWriteEnterAnim(progress, renderType)) {
                wipeTool.progress = progress
                wipeTool.drawWipeEffect(canvas) {
                    drawImage(it)
                }
            } else {
                drawImage(canvas)
            }
        } else {
            drawImage(canvas)
        }
    }

    override fun createContent(): Boolean {
        sprite.createContent()
        initVideoHelper()
        // False when the file is missing, has no usable track, or the blocking preload failed,
        // because initVideoHelper then leaves videoHelper null.
        return videoHelper != null
    }

    override fun onSourceChange() {
        //重新加载
        renderStatus = SpriteRenderStatus.Init
        tryLoadMaterialResource()
    }

    override fun destory() {
        mVideoKit?.destory()
    }

    private fun initVideoHelper() {
        videoHelper?.release()
        if (FileTools.exists(path)) {
            if(VideoDemuxer.checkTrackAvailable(path)){
                //预加载的时候加载
                videoHelper?.release()
                videoHelper = null
                videoHelper = VideoHelper(path, width,height)
                try {
                    // Waits up to 3 seconds; on timeout or error the helper is released, so
                    // createContent reports failure.
                    preLoad().blockingGet(3, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    e.printStackTrace()
                    videoHelper?.release()
                    videoHelper = null
                }
            }else{
                JalvetecLogger.e("文件${path}轨道无效")
            }
        }
    }

    private fun drawImage(canvas: Canvas) {
        // Only the render is inside the lock, so a decoder thread cannot swap the image mid-draw.
        fullImageDrawable.alpha = alpha
        synchronized(mRenderLock) {
            fullImageDrawable.renderImage(canvas)
        }
    }

    fun release() {
        videoHelper?.release()
        mVideoKit.destory()
    }

    override fun updatePoint(point: PointF) {
        if (progress < 1) {
            if (sprite.enterEffect?.type == ValueOf.ElementsAniType.write) {
                wipeTool.updatePoint(point)
                return
            }
        }
        // Outside a write enter animation the point is the viewBox centre: a 200 by 100 viewBox
        // gives (100, 50).
        point.x = viewBox.width() / 2
        point.y = viewBox.height() / 2
    }
}
