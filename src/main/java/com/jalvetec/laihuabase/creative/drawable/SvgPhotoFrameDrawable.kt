/*
 * Renders a photo-frame sprite, which can hold an image, a video frame or nothing. The content is
 * clipped to the frame outline, then an optional SVG bitmap overlay and the other SVG paths
 * (cached as one bitmap) are drawn over it. createContent splits localData paths into the frame
 * path, whose bounds fill frameRectF, and the decorative paths, then sets up the overlay matrix,
 * the cached path bitmap and the video helper. For video, preLoad and startDecode store decoded
 * frames in imageBitmap from callbacks, guarded by mRenderLock, which drawImage also holds while
 * drawing. When there is no fill content, a translucent mask is drawn inside the frame path
 * instead.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF

import com.jalvetec.androidsvg.SVGPath
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.drawable.path.WipeTool
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.mediocodec.VideoDecodeKit
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Describe: 支持图片，视频
 */
class SvgPhotoFrameDrawable(pSprite: PhotoFrameSprite) : BaseDrawable(pSprite),SpriteRenderer.HandDraw{

    /**
     * Base alpha of the empty-frame mask, scaled by the drawable alpha: at alpha 128 it becomes
     * (50 * 128 / 255).toInt() = 25.
     */
    private val maskAlpha = 50
    /**
     * Guards imageBitmap, which decode callbacks write and drawImage reads.
     */
    private val mRenderLock = Any()
    /**
     * The path with this id is used for clipping and centring and is kept out of the cached path
     * bitmap.
     */
    private val FRAME_PATH_ID = "lhImageFrame"

    private var imageBitmap: Bitmap? = null
    /**
     * Bounds of the frame path; stays empty when no path has the frame id, and drawImage then uses
     * the outward size and the viewbox centre.
     */
    private var frameRectF = RectF()
    private var paths = ArrayList<SVGPath>()
    private var photoFramePath: SVGPath? = null
    private var maskPathPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var wipeTool = WipeTool(sprite)
    private var bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pSprite: PhotoFrameSprite
        get() = sprite as PhotoFrameSprite

    private var videoHelper: VideoHelper? = null
    /**
     * getVideoDuration rebuilds videoHelper when it is null or when the fill url differs from this
     * value.
     */
    private var lastUrl:String?= null
    /**
     * Video duration read in initPhotoFrame; 0 for images.
     */
    var duration: Int = 0

    /**
     * Scales the localData svgBitmap to the sprite's outward size; set in initPhotoFrame.
     */
    private val svgBase64Matrix = Matrix()

    private val frameMatrix = Matrix()
    private var mVideoKit: VideoDecodeKit? = null
    private var mBufferDisposable: Disposable? = null

    /**
     * Rasterises each non-transparent decorative path into a bitmap the size of the viewbox and
     * stores it under sprite.url; a zero dimension becomes 1, because createBitmap rejects 0.
     */
    private fun drawPathToBitmap() {
        val w = sprite.localData?.viewbox?.width()?.toInt() ?: 0
        val h = sprite.localData?.viewbox?.height()?.toInt() ?: 0
        val bitmap = Bitmap.createBitmap(
            if (w == 0) 1 else w,
            if (h == 0) 1 else h,
            Bitmap.Config.ARGB_8888
        )
        val mCanvas = Canvas(bitmap)
        mCanvas.drawColor(Color.TRANSPARENT)
        bitmap.eraseColor(Color.TRANSPARENT)
        paths.forEach {
            if(it.isTransparent().not()){
                // Stroke is drawn before fill, so the fill covers the inner half of the stroke.
                if (it.strokePaint != null)
                    mCanvas.drawPath(it.path, it.strokePaint!!)
                if (it.fillPaint != null)
                    mCanvas.drawPath(it.path, it.fillPaint!!)
            }
        }
        LhBitmapManager.putBitmapKey(sprite.url, bitmap)
    }

    fun isVideo(): Boolean {
        return pSprite.fillContent?.fileType == ValueOf.ElementFileType.VIDEO.type
    }


    override fun preLoad(progress: Float, isFromSeek: Boolean): Completable {
        if(pSprite.fillContent == null){
            return Completable.complete()
        }
        // For video, progress becomes a position in getVideoDuration's units (10000 at 0.25 gives
        // 2500), and staticMode forces 0; a RuntimeException, including one from a null helper,
        // yields an already complete Completable.
        return if (isVideo()) {
            val progress = if (staticMode) 0f else progress
            val duration = (getVideoDuration() * progress).toLong()
            try {
                videoHelper!!.preLoad(duration, staticMode, isFromSeek) {
                    synchronized(mRenderLock) {
                        imageBitmap = it
                    }
                }
            } catch (e: RuntimeException) {
                e.printStackTrace()
                Completable.complete()
            }
        } else {
            Completable.complete()
        }
    }

    override fun startDecode(progress: Float, isFromSeek: Boolean) {
        if(pSprite.fillContent == null){
            return
        }
        if (isVideo()) {
            // Each call drops the previous subscription and decoder before making a new one for
            // the cached local file.
            mBufferDisposable?.dispose()
            mVideoKit?.destory()
            mVideoKit =
                VideoDecodeKit(Injection.getAppInject().application,CacheMgr.getFileLocalFilePath(pSprite.fillContent?.url))
            mVideoKit!!.enableRestart(true)
            val progress = if (staticMode) 0f else progress
            val duration = (getVideoDuration() * progress).toLong()
            mVideoKit?.let {
                // If the decoder is ready, frames are taken on io threads, then it seeks and
                // starts; otherwise a seek request calls getFrame and any other call only seeks.
                if (it.getCurrentStatus() == VideoDecodeKit.DECODE_STATUS_READY) {
                    mBufferDisposable = it.onBufferReady().subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(Consumer {
                            synchronized(mRenderLock) {
                                // Only a non-null second element of the pair replaces imageBitmap,
                                // inside the same lock drawImage holds.
                                it.second?.let { bitmap ->
                                    imageBitmap = bitmap
                                }
                            }
                        }) { throwable ->
                            throwable.printStackTrace()
                        }
                    it.seekTo(duration)
                    it.start()
                } else {
                    if(isFromSeek){
                        it.getFrame(duration)
                    }else{
                        it.seekTo(duration)
                    }
                }
            }
        }
    }

    /**
     * Releases both decode routes: the helper used by preLoad, and the decoder kit with its
     * subscription.
     */
    fun release() {
        videoHelper?.release()
        mBufferDisposable?.dispose()
        mVideoKit?.destory()
    }

    /**
     * Sizes the content by the viewbox-to-viewport ratio and centres it on the frame, then applies
     * the user's offset and rotation: viewbox 300 over viewport 600 gives scale 0.5; a 400x200
     * fill becomes 200x100; a frame at left 50 and width 100 gives pcx 100; offsetX 10 becomes 5;
     * so tx = 100 - 100 + 5 = 5.
     */
    private fun drawImage(canvas: Canvas) {
        //绘制边框&mask路径
        pSprite.fillContent?.let { fillContent ->
            canvas.save()
            if (photoFramePath != null) {
                canvas.clipPath(photoFramePath!!.path)
            }
            // A zero viewport width is replaced by 1 so the division is defined.
            val rScale = if (pSprite.localData.getSvgViewPort().width() == 0f) 1f else
                pSprite.localData.getSvgViewPort().width()
            var scale = pSprite.localData.getViewbox().width() / rScale
            var width = fillContent.width * scale
            var height = fillContent.height * scale
            // Without a frame path the content takes the outward size at scale 1.
            if(frameRectF.isEmpty()){
                scale = 1f//没有相框区域时按外框尺寸绘制，不缩放
                width = pSprite.outward.width
                height = pSprite.outward.height
            }
            // Nothing is drawn when a size came out NaN.
            if (!width.isNaN() && !height.isNaN()) {
                val offsetX = fillContent.offsetX * scale
                val offsetY = fillContent.offsetY * scale
                val cx = pSprite.localData.getViewbox().left + pSprite.localData
                    .getViewbox().width() / 2
                val cy = pSprite.localData.getViewbox().top + pSprite.localData
                    .getViewbox().height() / 2
                //实际绘制的中心点
                val pcx = if (!frameRectF.isEmpty()) frameRectF.left + frameRectF.width() / 2 else cx
                val pcy = if (!frameRectF.isEmpty()) frameRectF.top + frameRectF.height() / 2 else cy
                val tx = pcx - width / 2 + offsetX
                val ty = pcy - height / 2 + offsetY
                JalvetecLogger.d("photo tx $tx - ty $ty offX ${fillContent.offsetX} offY ${fillContent.offsetY} scale $scale")
                // The matrix scales (video only), translates to the top-left, then rotates about
                // the content centre (tx + width / 2, ty + height / 2).
                frameMatrix.reset()
                if (isVideo()) {
                    synchronized(mRenderLock) {
                        imageBitmap?.let {
                            // One factor on both axes fits the frame's pixel width to the target
                            // width and keeps its aspect ratio.
                            val scale = width / it.width
                            frameMatrix.postScale(scale, scale)
                            frameMatrix.postTranslate(tx, ty)
                            frameMatrix.postRotate(fillContent.rotation.toFloat(), tx + width / 2, ty + height / 2)
                            val paint = Paint()
                            paint.setAntiAlias(true)
                            paint.setAlpha(alpha)
                            canvas.drawBitmap(it, frameMatrix, paint)
                        }
                    }
                } else {
                    frameMatrix.postTranslate(tx, ty)
                    frameMatrix.postRotate(fillContent.rotation.toFloat(), tx + width / 2, ty + height / 2)
                    val path = CacheMgr.getFileLocalFilePath(fillContent.url)
                    // The image is requested at the rounded target size and drawn with no scale,
                    // so the size the manager returns sets the drawn size.
                    val bitmap = LhBitmapManager.getBitmap(path, width.roundToInt(), height.roundToInt())
                    if (bitmap != null) {
                        val paint = Paint()
                        paint.setAntiAlias(true)
                        paint.setAlpha(alpha)
                        canvas.drawBitmap(bitmap, frameMatrix, paint)
                    }
                }
            }
            // Removes the frame clip before the overlay is drawn.
            canvas.restore()
        } ?: run {
            photoFramePath?.let {
                // The #33000000 colour set in initPhotoFrame has its alpha replaced here.
                maskPathPaint.setAlpha((maskAlpha * (alpha / 255f)).toInt())
                canvas.drawPath(it.path, maskPathPaint)
            }
        }

        // The overlay is drawn after the content, so it sits above the photo.
        if (pSprite.localData.svgBitmap != null && ImageUtils.isValidateBitmap(pSprite.localData.svgBitmap)) {
            canvas.save()
            canvas.drawBitmap(pSprite.localData.svgBitmap!!, svgBase64Matrix, bitmapPaint)
            canvas.restore()
        }
        // This clip is not restored inside drawImage.
        canvas.clipRect(sprite.localData.getViewbox())
        drawPhotoFrame(canvas)
    }


    override fun draw(renderType: RenderType, canvas: Canvas) {
        // During the write enter animation, WipeTool draws drawImage's output through its wipe
        // effect.
        if (wipeTool.isWriteEnterAnim(progress, renderType)) {
            wipeTool.progress = progress
            wipeTool.drawWipeEffect(canvas) { canvas ->
                drawImage(canvas)
            }
        } else {
            drawImage(canvas)
        }
    }

    override fun onSourceChange() {

    }

    /**
     * For video, returns false when getVideoDuration, which initPhotoFrame calls, left no helper;
     * for images, true only when the cached local file exists; true when there is no fill content.
     */
    override fun createContent(): Boolean {
        JalvetecLogger.d("call createContent")
        sprite.createContent()
        initPhotoFrame()
        if(isVideo()){
            if(videoHelper == null){
                return false
            }
        } else if(pSprite.fillContent != null){
            val fillContent = pSprite.fillContent ?: return false
            return CacheMgr.getFileLocalFilePath(fillContent.url).isFileExists()
        }
        return true
    }

    /**
     * If several paths carry the frame id, the last one wins for both photoFramePath and
     * frameRectF.
     */
    private fun initPhotoFrame() {
        for (path in sprite.localData.paths) {
            if (path.id == FRAME_PATH_ID) {
                photoFramePath = path
                path.path.computeBounds(frameRectF, false)
            } else {
                paths.add(path)
            }
        }

        if (pSprite.localData.svgBitmap != null && ImageUtils.isValidateBitmap(pSprite.localData.svgBitmap)) {
            val bitmap = pSprite.localData.svgBitmap!!
            // Factors from bitmap pixels to outward size, e.g. outward width 200 over a 100-pixel
            // bitmap gives 2.
            val scaleX = pSprite.outward.width / bitmap.width
            val scaleY = pSprite.outward.height / bitmap.height
            JalvetecLogger.d("scaleX $scaleX scaleY $scaleY")
            svgBase64Matrix.setScale(scaleX, scaleY)
        }
        maskPaint.isFilterBitmap = false
        maskPathPaint.color = Color.parseColor("#33000000")
        drawPathToBitmap()
        // Reading the duration also builds videoHelper, which createContent then checks.
        duration = getVideoDuration()
    }

    /**
     * Rebuilds the helper only when it is missing or the url has changed, sizing its output to the
     * fill size in viewbox units with at least 1 on each axis; an error while reading the duration
     * leaves 0.
     */
    private fun getVideoDuration(): Int {
        return if (pSprite.fillContent != null && isVideo()) {
            val fillContent = pSprite.fillContent!!
            val path = fillContent.url
            var duration = 0

            if(videoHelper == null || lastUrl != path){
                val videoPath = CacheMgr.getFileLocalFilePath(fillContent.url)
                val viewPortWidth = if (pSprite.localData.getSvgViewPort().width() == 0f) 1f else
                    pSprite.localData.getSvgViewPort().width()
                val scale = (pSprite.localData.getViewbox().width() / viewPortWidth)
                val width = (fillContent.width * scale).roundToInt()
                val height = (fillContent.height * scale).roundToInt()
                videoHelper?.release()
                videoHelper = VideoHelper(videoPath, max(1,width), max(1,height))
                lastUrl = fillContent.url
            }
            try {
                duration = videoHelper!!.duration.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            duration
        } else {
            0
        }
    }


    override fun updatePoint(point: PointF) {
        // While the write animation is unfinished the point follows the wipe; otherwise it is
        // placed at the viewbox centre.
        if (progress < 1 && sprite.enterEffect?.type == ValueOf.ElementsAniType.write) {
            wipeTool.updatePoint(point)
        } else {
            point.x = sprite.localData.viewbox.width() / 2
            point.y = sprite.localData.viewbox.height() / 2
        }
    }

    private fun drawPhotoFrame(canvas: Canvas) {
        // Draws only when a bitmap already exists under sprite.url, and re-rasterises the paths
        // into a replacement before drawing it at the drawable alpha.
        if (LhBitmapManager.getBitmap(sprite.url) != null) {
            drawPathToBitmap()
            LhBitmapManager.getBitmap(sprite.url)?.let {
                bitmapPaint.alpha = alpha
                canvas.drawBitmap(it, 0f, 0f, bitmapPaint)
            }
        }
    }


}
