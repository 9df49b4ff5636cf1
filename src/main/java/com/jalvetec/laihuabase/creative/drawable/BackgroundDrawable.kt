/*
 * Draws a scene background onto a Canvas: first a solid fill color, then a loading rectangle, a
 * still image or the current video frame. Content is built when
 * BaseGlobalDrawable.tryLoadMaterialResource calls createContent, which makes a FullImageDrawable
 * and, for video, both a VideoHelper and a VideoDecodeKit from the cached local file. Video frames
 * arrive from other threads (the VideoHelper.preLoad callback and the decode kit's buffer stream
 * on an io scheduler). They are pushed into the shared FullImageDrawable under mRenderLock, the
 * same lock render takes when drawing it. release frees both video sources.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderStatus
import com.jalvetec.laihuabase.mediocodec.VideoDecodeKit
import com.jalvetec.laihuabase.model.Background
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.isVideo
import io.reactivex.Completable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BackgroundDrawable(val background: Background) : BaseGlobalDrawable() {
    /**
     * Shared target for image and video frames; it stays null until createContent runs with a
     * non-blank url.
     */
    private var fullImageDrawable: FullImageDrawable? = null
    private var videoHelper: VideoHelper? = null
    private var mVideoKit: VideoDecodeKit? = null
    val TAG = "BackgroundDrawable"
    /**
     * Guards fullImageDrawable's image so a frame set from a decode thread cannot replace it while
     * render is drawing it.
     */
    private val mRenderLock = Any()
    /**
     * Read once at construction from the template resolution and truncated to Int; used to size
     * the FullImageDrawable and the VideoHelper.
     */
    val width = SceneEntitySetMgr.mTemplateModel.resolution.width.toInt()
    val height = SceneEntitySetMgr.mTemplateModel.resolution.height.toInt()
    /**
     * The setter forwards the value to any existing FullImageDrawable, and createContent copies it
     * into a new one, so a value set before or after content creation both take effect.
     */
    var alpha: Int = 255
        set(value) {
            fullImageDrawable?.alpha = value
            field = value
        }
    /**
     * Recomputed from background.url through CacheMgr on every access, so it follows later changes
     * to the url.
     */
    private val path: String
        get() {
            return CacheMgr.getFileLocalFilePath(background.url)
        }

    /**
     * Leaves videoHelper null unless the cached file exists and is a video; createContent then
     * reports failure.
     */
    private fun initVideoHelper() {
        videoHelper = null
        val path = path
        if (FileTools.exists(path) && path.isVideo()) {
            videoHelper = VideoHelper(path, width, height)
        }
    }

    /**
     * Uses the same existence and video check as initVideoHelper, and builds the kit with the
     * application context.
     */
    private fun initVideoDecodeKit() {
        mVideoKit = null
        val path = path
        if (FileTools.exists(path) && path.isVideo()) {
            mVideoKit = VideoDecodeKit(Injection.getAppInject().application, path)
            mVideoKit?.enableRestart(true)
        }
    }

    /**
     * A duration is reported only while Drawing. In any other status it is 0, so startDecode
     * returns early for any positive sceneTime.
     */
    fun getDuration(): Long {
        return if (renderStatus == SpriteRenderStatus.Drawing) {
            videoHelper?.duration ?: 0
        } else {
            0
        }
    }

    /**
     * @param sceneTime 单位毫秒
     */
    fun preLoad(sceneTime: Int, staticMode: Boolean = false, isFromSeek: Boolean = false): Completable {
        // Non-video backgrounds complete at once. For video, the helper's Completable is returned,
        // and the frame passed to its callback is set on the FullImageDrawable under the lock.
        val me = background ?: return Completable.complete()
        val type = me.fileType
        if (type != ValueOf.ElementFileType.BACKGROUND_VIDEO.type) {
            return Completable.complete()
        }
        return try {
            videoHelper?.run {
                this.preLoad(sceneTime.toLong(), staticMode, isFromSeek) {
                    synchronized(mRenderLock) {
                        fullImageDrawable?.setImage(it)
                    }
                }
            } ?: Completable.complete()
        } catch (e: RuntimeException) {
            // A RuntimeException from preLoad is printed and turned into an already completed
            // Completable, so the caller's chain keeps going.
            e.printStackTrace()
            Completable.complete()
        }
    }


    /**
     * @param sceneTime  单位毫秒
     */
    fun startDecode(sceneTime: Int, staticMode: Boolean = false, isFromSeek: Boolean = false) {
        if (sceneTime > getDuration()) return

        val me = background ?: return
        val type = me.fileType
        if (type != ValueOf.ElementFileType.BACKGROUND_VIDEO.type) {
            return
        }
        // Milliseconds to microseconds, e.g. 1500 ms becomes 1,500,000 µs.
        val timelineTimeUs = sceneTime.toLong() * 1000
        try {
            mVideoKit?.run {
                // 1: the decoder has not been started yet
                if (getCurrentStatus() == VideoDecodeKit.DECODE_STATUS_READY){
                    // The buffer stream is subscribed before seekTo and start are called. When the
                    // second element of an emitted pair is non-null, it becomes the displayed
                    // image.
                    onBufferReady()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(Consumer{
                            synchronized(mRenderLock) {
                                it.second?.let { bmp ->
                                    fullImageDrawable?.setImage(bmp)
                                }
                            }
                        }, Consumer<Throwable> { it.printStackTrace() })
                    seekTo(timelineTimeUs)
                    start()
                }else{
                    // After the kit has started, a seek asks for a single frame at that time,
                    // while ordinary playback only moves the kit's position.
                    if (isFromSeek) {
                        getFrame(timelineTimeUs)
                    } else {
                        seekTo(timelineTimeUs)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * After this call videoHelper is null, so preLoad completes without loading anything until
     * createContent or onSourceChange builds a new helper.
     */
    fun release() {
        videoHelper?.release()
        videoHelper = null
        mVideoKit?.destory()
    }

    fun render(canvas: Canvas) {
        val me = background ?: return
        val color = me.color
        // Falls back to white when no color is set. The fill is painted under every status, so the
        // loading rectangle and frames are drawn on top of it.
        if (color != null) {
            drawColorBitmap(color, canvas)
        } else {
            drawColorBitmap("#ffffff", canvas)
        }
        when (renderStatus) {
            // Before content exists a gray loading rectangle is drawn. Drawing and Failure both
            // reach the else branch, and with no FullImageDrawable only the fill remains.
            SpriteRenderStatus.Downloading, SpriteRenderStatus.Animating, SpriteRenderStatus.Init -> {
                renderLoading(canvas)
            }
            else -> {
                val type = background.fileType
                val isImageFileType = type == ValueOf.ElementFileType.BACKGROUND_IMG.type
                if (isImageFileType) {
                    drawImageBackground(canvas)
                } else {
                    if (type == ValueOf.ElementFileType.BACKGROUND_VIDEO.type) {
                        synchronized(mRenderLock) {
                            fullImageDrawable?.renderImage(canvas)
                        }
                    }
                }
            }
        }
    }

    /**
     * Built lazily and reused for every fill; drawColorBitmap overwrites its color and alpha on
     * each call.
     */
    private val paint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }
    }

    private fun drawColorBitmap(color: String, canvas: Canvas) {
        val parseColor = color.parseColor(-1)
        paint.apply {
            style = Paint.Style.FILL
            setColor(parseColor)
            // The fill takes the FullImageDrawable's alpha when one exists. Otherwise it keeps the
            // alpha that setColor took from the parsed color.
            fullImageDrawable?.let {
                setAlpha(it.alpha)
            }
        }

        SceneEntitySetMgr.mTemplateModel.run {
            // The rectangle covers the template resolution in canvas units, not the screen.
            canvas.drawRect(0f, 0f, resolution.width, resolution.height, paint)
        }
    }

    private fun drawImageBackground(canvas: Canvas) {
        val resolution = SceneEntitySetMgr.mTemplateModel.resolution
        // The bitmap is fetched through LhBitmapManager at the template resolution on each render;
        // nothing is drawn if it is invalid.
        val bitmap = LhBitmapManager.getBitmap(path, resolution.width.toInt(), resolution.height.toInt())
        if (ImageUtils.isValidateBitmap(bitmap)) {
            synchronized(mRenderLock) {
                // Setting and drawing inside one locked block keeps a concurrent video callback
                // from replacing the image between the two steps.
                fullImageDrawable?.setImage(bitmap!!)
                fullImageDrawable?.renderImage(canvas)
            }
        }
    }

    override fun createContent(): Boolean {
        val url = background.url
        // A blank url counts as success with no FullImageDrawable, so the status becomes Drawing
        // and render shows only the fill.
        if (url.isNullOrBlank()) return true
        fullImageDrawable = FullImageDrawable(width, height).also { it.alpha = alpha }
        // For video, success depends only on the helper being built; for images, it depends on the
        // cached file existing.
        return if (background.fileType == ValueOf.ElementFileType.BACKGROUND_VIDEO.type) {
            initVideoHelper()
            initVideoDecodeKit()
            videoHelper != null
        } else {
            path.isFileExists()
        }
    }

    override fun prepare() {
        mLoadingPaint.color = Color.GRAY
        // The loading rectangle spans the screen size, not the template resolution. Until prepare
        // runs, the RectF is empty and renderLoading draws nothing visible.
        mLoadingRectF.set(0f, 0f, ViewUtils.getScreenWidth().toFloat(), ViewUtils.getScreenHeight().toFloat())
    }

    override fun renderLoading(canvas: Canvas) {
        canvas.save()
        canvas.drawRoundRect(mLoadingRectF, 15f, 15f, mLoadingPaint)
        canvas.restore()
    }

    override fun getMaterialResourceUrl(): String {
        // A null url becomes an empty string before the cache lookup in tryLoadMaterialResource.
        return background.url ?: ""
    }

    override fun onSourceChange() {
        // Rebuilds the helper and the decode kit from the current local path after releasing the
        // old ones.
        videoHelper?.release()
        videoHelper = VideoHelper(path, width, height)
        mVideoKit?.destory()
        initVideoDecodeKit()
    }
}
