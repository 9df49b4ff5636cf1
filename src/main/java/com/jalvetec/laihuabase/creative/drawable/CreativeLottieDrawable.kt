/*
 * Renders a Lottie animation sprite by drawing its LottieDrawable into an offscreen bitmap sized
 * to the sprite's viewbox, then drawing that bitmap at the canvas origin. createContent loads the
 * composition from the cached file, reusing one already stored on the sprite's localData, and
 * works out a base fit scale. draw then calls getLottieBitmap, which reuses the bitmap that
 * LhBitmapManager holds under the sprite url unless scale, progress or alpha changed or the stored
 * bitmap is not the one last made here. createBitmap records the values it rendered with, so the
 * next frame with unchanged values skips redrawing.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF

import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderStatus
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Completable

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

import kotlin.math.max
import kotlin.math.roundToInt

class CreativeLottieDrawable(sprite: Sprite) : BaseDrawable(sprite), SpriteRenderer.HandDraw {

    private var localData = sprite.localData

    //坐标转换需要的，原始viewbox
    private val viewBox = localData.viewbox

    // 保存lottie从0 开始的缩放值，更加精准缩放到画布的大小
    private var lottieScale = 1.0F

    private var lottieDrawable: LottieDrawable? = null

    /**
     * Scale, progress and alpha of the last rendered frame, plus that frame; getLottieBitmap
     * compares against these to decide whether to redraw.
     */
    private var lastScale = 0F
    private var lastProgress = 0F
    private var lastAlpha = 0
    private var lastBitmap: Bitmap? = null

    @Throws(FileNotFoundException::class)
    fun initLottieComposition() {
        val path = CacheMgr.getFileLocalFilePath(sprite.url)
        // If the cached file is missing, lottieDrawable stays null and createContent reports
        // failure.
        if (FileTools.exists(path)) {
            lottieDrawable = LottieDrawable()
            JalvetecLogger.d("initLottieComposition composition is null ?${sprite.localData.lottieComposition == null}")
            // A composition already parsed for this sprite is reused; otherwise the file is parsed
            // synchronously and the result is stored back on localData. A parse that yields no
            // value leaves composition null.
            val composition = sprite.localData.lottieComposition.let {
                return@let it ?: LottieCompositionFactory.fromJsonInputStreamSync(FileInputStream(File(path)), null).value
                        .also { composition ->
                            sprite.localData.lottieComposition = composition
                        }
            }

            if (composition != null) {
                lottieDrawable?.composition = composition
                // The larger axis ratio, so the composition covers the viewbox; e.g. a 400x300
                // viewbox with 200x200 composition bounds gives max(2, 1.5) = 2.
                lottieScale =
                    max(viewBox.width() / composition.bounds.width(), viewBox.height() / composition.bounds.height())
            }
        }
    }

    private fun getLottieBitmap(): Bitmap? {
        var bitmap = LhBitmapManager.getBitmap(sprite.url)
        // Redraw when any rendering input changed, when nothing is cached, or when the bitmap
        // cached under this url is not the last one produced here.
        if (scale != lastScale || progress != lastProgress || alpha != lastAlpha || bitmap == null || bitmap !== lastBitmap) {
            bitmap = createBitmap()
            if (bitmap != null) {
                LhBitmapManager.putBitmapKey(sprite.url, bitmap)
            }
            lastBitmap = bitmap
        }
        return bitmap
    }

    private fun createBitmap(): Bitmap? {
        // A non-positive viewbox size is rejected before Bitmap.createBitmap, which needs positive
        // dimensions.
        if (viewBox.width() <= 0F || viewBox.height() <= 0F) return null
        return lottieDrawable?.run {
            val bitmap = Bitmap.createBitmap(
                viewBox.width().roundToInt(),
                viewBox.height().roundToInt(),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.TRANSPARENT)
            bitmap.eraseColor(Color.TRANSPARENT)
            // use the sprite's own state, not the LottieDrawable's
            setProgress(this@CreativeLottieDrawable.progress)
            // The sprite scale is multiplied by the base fit scale, so a sprite scale of 1 fills
            // the viewbox.
            setScale(this@CreativeLottieDrawable.scale * lottieScale)
            setAlpha(this@CreativeLottieDrawable.alpha)
            draw(canvas)
            // Recorded only when a bitmap was actually drawn, since run is skipped when
            // lottieDrawable is null.
            lastScale = this@CreativeLottieDrawable.scale
            lastProgress = this@CreativeLottieDrawable.progress
            lastAlpha = this@CreativeLottieDrawable.alpha
            bitmap
        }
    }

    override fun draw(renderType: RenderType, canvas: Canvas) {
        val drawable = lottieDrawable
        // Nothing is drawn until a composition has been set on the drawable.
        if (drawable != null && drawable.composition != null) {
            getLottieBitmap()?.let {
                canvas.drawBitmap(it, 0F, 0F, null)
            }
        }
    }

    override fun createContent(): Boolean {
        sprite.createContent()
        try {
            initLottieComposition()
        } catch (e: Exception) {
            e.printStackTrace()
            JalvetecLogger.e("加载Lottie ${sprite.url}失败")
        }
        // Load errors are logged, not propagated; the result only says whether a LottieDrawable
        // was created, even if no composition was set on it.
        return lottieDrawable != null
    }

    override fun preLoad(progress: Float, isFromSeek: Boolean): Completable {
        // Completes at once with no preloading work.
        return Completable.complete()
    }

    override fun updatePoint(point: PointF) {
        val viewbox = sprite.localData.viewbox
        // The point is set to the viewbox centre, e.g. a 400x300 viewbox gives (200, 150).
        point.x = viewbox.width() / 2
        point.y = viewbox.height() / 2
    }

    override fun onSourceChange() {
        // Status goes back to Init before tryLoadMaterialResource runs for the new source.
        renderStatus = SpriteRenderStatus.Init
        tryLoadMaterialResource()
    }
}
