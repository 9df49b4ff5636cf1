/*
 * Renders an animated GIF sprite by decoding single frames into one buffer bitmap and drawing that
 * bitmap scaled into the sprite's viewbox. createContent opens the decoder through initHandler,
 * which sizes the buffer to the GIF and computes the fit scale. preLoad returns the work as a
 * Completable and decodeFrame does it at once; both turn a progress fraction into a seek time for
 * the buffer. draw then paints the buffer, through the wipe tool while a write enter animation
 * runs. Seeking and drawing share mRenderLock, and lastProgress skips repeated requests for the
 * same progress.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.gifDrawable.GifInfoHandle
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.drawable.path.WipeTool
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderStatus
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.SpriteLocalData
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

import kotlin.math.min

class GifDrawable(sprite: GifSprite) : BaseDrawable(sprite), SpriteRenderer.HandDraw {

    /**
     * Held both by the seek that is handed mBufferBitmap and by drawImage, so painting the bitmap
     * never overlaps a seek into it.
     */
    private val mRenderLock = Any()
    private var gifInfoHandle: GifInfoHandle? = null
    private var localData: SpriteLocalData
    /**
     * Starts at -1 so the first request at any progress in 0..1 goes ahead; a later request with
     * the same value returns early.
     */
    private var lastProgress: Float
    private var bitmapPaint: Paint
    private val viewBox: RectF
    /**
     * Sized to the GIF's own pixel dimensions in initHandler; drawImage scales it on the canvas
     * rather than resizing the bitmap.
     */
    var mBufferBitmap: Bitmap? = null
    private var loading = false
    private var wipeTool: WipeTool

    init {
        localData = sprite.localData
        bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        wipeTool = WipeTool(sprite)
        viewBox = sprite.localData.viewbox
        lastProgress = -1f
    }

    override fun onSourceChange() {
        renderStatus = SpriteRenderStatus.Init
        tryLoadMaterialResource()
    }

    fun getFilepath() = CacheMgr.getFileLocalFilePath(sprite.url)

    /**
     * Does nothing when the cached file is absent, leaving any earlier handle and buffer in place;
     * exceptions while opening are logged, not thrown.
     */
    private fun initHandler() {
        try {
            val filePath = getFilepath()
            if (FileTools.exists(filePath)) {
                JalvetecLogger.d("call initHandler")
                // A live decoder is released before a new one replaces it.
                if (gifInfoHandle?.isRecycled == false) {
                    recycleDecode()
                }
                val viewbox = localData.viewbox
                val handle = GifInfoHandle(filePath)
                gifInfoHandle = handle
                val gifInfoWidth = handle.width
                val gifInfoHeight = handle.height
                // Fits the GIF inside the viewbox while keeping its aspect ratio: a 100x100 GIF in
                // a 200x100 viewbox gives min(2, 1) = 1.
                scale = min(viewbox.width() / gifInfoWidth, viewbox.height() / gifInfoHeight)
                val bitmap = Bitmap.createBitmap(gifInfoWidth, gifInfoHeight, Bitmap.Config.ARGB_8888)
                mBufferBitmap = bitmap
                bitmap.setHasAlpha(true)
                // Seeks to time 0 with the fresh buffer before any progress-driven decode has run.
                gifInfoHandle?.seekToTime(0, mBufferBitmap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            JalvetecLogger.e("加载Gif ${sprite.url}失败")
        }
    }

    /**
     * Returns 0 without a decoder, which makes every computed seek time 0.
     */
    fun getDuration() = gifInfoHandle?.duration ?: 0

    override fun draw(renderType: RenderType, canvas: Canvas) {
        if (wipeTool.isWriteEnterAnim(progress, renderType)) {
            wipeTool.progress = progress
            wipeTool.drawWipeEffect(canvas) {
                drawImage(it)
            }
        } else {
            drawImage(canvas)
        }
    }

    /**
     * Success means a decoder handle is held after initHandler, not that a frame was decoded.
     */
    override fun createContent(): Boolean {
        sprite.createContent()
        initHandler()
        return gifInfoHandle != null
    }

    /**
     * While a write enter effect is under way the wipe tool places the point; otherwise it is the
     * viewbox centre in local coordinates, e.g. (100, 50) for a 200x100 viewbox.
     */
    override fun updatePoint(point: PointF) {
        if (progress < 1 && sprite.enterEffect?.type == ValueOf.ElementsAniType.write) {
            wipeTool.updatePoint(point)
        } else {
            point.x = viewBox.width() / 2
            point.y = viewBox.height() / 2
        }
    }


    /**
     * Skips work in static mode, without a decoder, or when progress equals lastProgress;
     * otherwise it records the progress and returns the deferred seek from internalLoad.
     */
    override fun preLoad(progress: Float, isFromSeek: Boolean): Completable {
        if (staticMode || gifInfoHandle == null || lastProgress == progress) {
            return Completable.complete()
        }
        val listScene = staticMode
        if (listScene) {
            val bitmap = LhBitmapManager.getBitmap(getFilepath(), gifInfoHandle!!.width, gifInfoHandle!!.height)
            if (ImageUtils.isValidateBitmap(bitmap)) {
                JalvetecLogger.d("call preLoad")
                mBufferBitmap = bitmap
                return Completable.complete()
            }
        }
        var pro = progress
        if (listScene) {
            pro = 0f
        }
        lastProgress = pro
        return internalLoad(pro)
    }

    private fun internalLoad(progress: Float): Completable {
        if (gifInfoHandle == null) {
            return Completable.complete()
        }
        loading = true
        // Progress scales the duration: a duration of 3000 at progress 0.5 gives a seek time of
        // 1500.
        val time = (getDuration() * progress).toLong()
        // The time is fixed here, but the seek runs only when the Completable is subscribed, on
        // whatever scheduler the caller chooses.
        return Completable.create { event ->
            synchronized(mRenderLock) {
                gifInfoHandle?.seekToTime(time.toInt(), mBufferBitmap)
            }
            // In static mode the decoded frame is stored by file path and the decoder released, so
            // later calls find a null handle and return early.
            if (staticMode) {
                LhBitmapManager.putBitmap(getFilepath(), mBufferBitmap)
            }
            if (staticMode) {
                JalvetecLogger.d("recycleDecode")
                recycleDecode()
            }
            event.onComplete()
        }
    }

    /**
     * Uses the same checks as preLoad, but the seek runs on the calling thread before this
     * returns.
     */
    override fun decodeFrame(progress: Float, isFromSeek: Boolean) {
        if (staticMode || gifInfoHandle == null || lastProgress == progress) {
            return
        }
        val listScene = staticMode
        if (listScene) {
            val bitmap = LhBitmapManager.getBitmap(getFilepath(), gifInfoHandle!!.width, gifInfoHandle!!.height)
            if (ImageUtils.isValidateBitmap(bitmap)) {
                JalvetecLogger.d("call preLoad")
                mBufferBitmap = bitmap
                return
            }
        }
        var pro = progress
        if (listScene) {
            pro = 0f
        }
        lastProgress = pro
        decodeFrame(pro)
    }

    private fun decodeFrame(progress: Float) {
        if (gifInfoHandle == null) {
            return
        }
        loading = true
        val time = (getDuration() * progress).toLong()
        synchronized(mRenderLock) {
            gifInfoHandle?.seekToTime(time.toInt(), mBufferBitmap)
        }
        if (staticMode) {
            LhBitmapManager.putBitmap(getFilepath(), mBufferBitmap)
        }
        if (staticMode) {
            JalvetecLogger.d("recycleDecode")
            recycleDecode()
        }
    }

    /**
     * Requests the frame at progress 0.
     */
    fun preLoad(): Completable {
        return preLoad(0f)
    }

    fun release() {
        JalvetecLogger.d("gifDrawable release")
        recycleDecode()
    }

    /**
     * A handle that is already recycled stays referenced; only a live handle is recycled and
     * cleared.
     */
    private fun recycleDecode() {
        if (gifInfoHandle != null && !gifInfoHandle!!.isRecycled) {
            gifInfoHandle?.recycle()
            gifInfoHandle = null
        }
    }

    private fun drawImage(canvas: Canvas) {
        val bufferBitmap = mBufferBitmap
        if (bufferBitmap != null) {
            canvas.save()
            // The scale from initHandler maps buffer pixels into the viewbox; save and restore
            // keep that transform from affecting later drawing on the canvas.
            canvas.scale(scale, scale)
            bitmapPaint.alpha = alpha
            synchronized(mRenderLock) {
                canvas.drawBitmap(bufferBitmap, 0f, 0f, bitmapPaint)
            }
            canvas.restore()
        }
    }

}
