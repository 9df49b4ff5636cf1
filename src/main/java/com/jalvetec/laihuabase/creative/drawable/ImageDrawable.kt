/*
 * Draws a static image sprite from its locally cached file as one bitmap requested at the sprite's
 * viewbox size. createContent loads the bitmap through LhBitmapManager, and drawImage retries that
 * load on any frame where the bitmap is not valid. A failed load therefore draws nothing and is
 * tried again on the next frame. draw routes painting through the wipe tool during a write enter
 * animation; with no per-progress decoding, preLoad completes at once.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.drawable.path.WipeTool
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderStatus
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.isValidate

import io.reactivex.Completable

class ImageDrawable(model: Sprite) : BaseDrawable(model), SpriteRenderer.HandDraw {

    private var mDrawBitmap: Bitmap? = null
    private val viewBox: RectF
    private val width: Float
    private val height: Float
    private var bitmapPaint: Paint
    private var wipeTool: WipeTool
    init {
        wipeTool = WipeTool(sprite)
        viewBox = sprite.localData.viewbox
        // Read once from the viewbox and truncated to Int when the bitmap is requested, e.g. 120.7
        // becomes 120.
        width = viewBox.width()
        height = viewBox.height()
        bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    private fun getFilePath() = CacheMgr.getFileLocalFilePath(sprite.url)
    override fun preLoad(progress: Float, isFromSeek: Boolean): Completable {
        return Completable.complete()
    }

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
     * Returns false when the file is missing or loading yields no valid bitmap.
     */
    override fun createContent(): Boolean {
        if (getFilePath().isFileExists()) {
            mDrawBitmap = LhBitmapManager.getBitmap(getFilePath(), width.toInt(), height.toInt())
        }
        return mDrawBitmap.isValidate()
    }

    private fun drawImage(canvas: Canvas) {
        if (ImageUtils.isValidateBitmap(mDrawBitmap)) {
            mDrawBitmap?.let {
                bitmapPaint.alpha = alpha
                // Drawn at the origin with no scaling, relying on the bitmap being requested at
                // viewbox size.
                canvas.drawBitmap(it, 0f, 0f, bitmapPaint)
            }
        } else {
            // Nothing is drawn on this frame; the newly loaded bitmap is used on the next call.
            mDrawBitmap = LhBitmapManager.getBitmap(getFilePath(), width.toInt(), height.toInt())
        }
    }

    override fun updatePoint(point: PointF) {
        if (progress < 1 && sprite.enterEffect?.type == ValueOf.ElementsAniType.write) {
            wipeTool.updatePoint(point)
        } else {
            point.x = viewBox.width() / 2
            point.y = viewBox.height() / 2
        }
    }

    /**
     * Resets the render status to Init, then calls tryLoadMaterialResource for the new source.
     */
    override fun onSourceChange() {
        renderStatus = SpriteRenderStatus.Init
        tryLoadMaterialResource()
    }
}
