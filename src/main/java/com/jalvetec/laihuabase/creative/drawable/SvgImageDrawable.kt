/*
 * Draws an SVG sprite from its pre-rendered bitmap and, during the "write" enter effect, reveals
 * that bitmap step by step. It does this by masking the bitmap with the stroked SVG paths.
 * createContent must run first: it builds the sprite content, reads the bitmap from localData,
 * registers the paths with the base PathDrawable and sums their lengths. During draw, progress
 * scales that total for setLength, and drawSvgPath strokes the paths into a DST_IN layer, so only
 * bitmap pixels under the strokes stay visible.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DrawFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Xfermode

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.RenderType
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SvgSprite
import com.jalvetec.laihuabase.utils.isValidate

import io.reactivex.Completable

/**
 * Describe: <img:图片类型，包括base64格式>
 */
class SvgImageDrawable(sprite: Sprite) : PathDrawable(sprite) {
    /**
     * Sum of the lengths of all registered paths; for example, paths of 300 and 200 at progress
     * 0.4 give setLength(200).
     */
    private var allPathLength = 0f
    private var svgBitmap: Bitmap? = null

    //引笔绘制用标记
    private var maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mMakeSrcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * DST_IN keeps the layer below only where the mask layer has coverage, so the stroked paths
     * cut the bitmap.
     */
    private var mMaskXfermode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

    /**
     * The bitmap must be read before initPath, because initPath adds paths only while that bitmap
     * is valid.
     */
    private fun initSvg(){
        initPaint()
        svgBitmap = sprite.localData?.svgBitmap
        initPath()
    }

    private fun initPaint(){
        mMakeSrcPaint.strokeWidth = DEFAULT_PAINT_STROKE + 3
        mMakeSrcPaint.alpha = 255
        mMakeSrcPaint.style = Paint.Style.STROKE
        maskPaint.isFilterBitmap = false
    }

    /**
     * With a missing or invalid bitmap no path is added and allPathLength stays 0.
     */
    private fun initPath(){
        for (path in sprite.localData.paths) {
            if(ImageUtils.isValidateBitmap(svgBitmap)){
                addPath(path)
                allPathLength += path.length
            }
        }
    }

    override fun onSourceChange() {

    }

    override fun preLoad(progress: Float, isFromSeek: Boolean): Completable {
        return Completable.complete()
    }

    override fun draw(renderType: RenderType, canvas: Canvas) {
        canvas.drawFilter = DrawFilter()
        val enterEffect = sprite.enterEffect
        // Without a write effect, or once progress reaches 1, the whole bitmap is drawn unmasked;
        // a null bitmap draws nothing.
        if(enterEffect == null || enterEffect.type != ValueOf.ElementsAniType.write || progress == 1.0f){
            svgBitmap?.let{
                canvas.drawBitmap(svgBitmap!!, 0f, 0f, null)
            }
            return
        } else{
            svgBitmap?.let {
                // The outer layer, sized to the bitmap, isolates the composite so the mask touches
                // only this bitmap and not what is already on the canvas.
                val saveCount = canvas.saveLayer(0f, 0f, svgBitmap!!.width.toFloat(), svgBitmap!!.height.toFloat(), null,Canvas.ALL_SAVE_FLAG)
                setLength(allPathLength * progress)
                canvas.drawBitmap(svgBitmap!!, 0f, 0f, null)

                maskPaint.setXfermode(mMaskXfermode)
                // Restoring this layer blends the strokes onto the bitmap layer through
                // maskPaint's DST_IN mode.
                val sc2 = canvas.saveLayer(0f, 0f, svgBitmap!!.width.toFloat(), svgBitmap!!.height.toFloat(), maskPaint, Canvas.ALL_SAVE_FLAG)
                drawSvgPath(canvas)
                canvas.restoreToCount(sc2)
                // Cleared so maskPaint keeps no transfer mode after this draw.
                maskPaint.setXfermode(null)

                canvas.restoreToCount(saveCount)
                return
            }
        }

    }


    /**
     * Only an SvgSprite produces content; the result is true only when a usable bitmap was loaded.
     */
    override fun createContent(): Boolean {
        if(sprite is SvgSprite){
            sprite.createContent()
            initSvg()
            return isValidate(svgBitmap)
        }
        return false
    }

    /**
     * Shifts by the negated viewport top-left and scales uniformly by the smaller axis ratio; for
     * example, a 200x100 viewbox over a 400x400 viewport gives min(0.5, 0.25) = 0.25.
     */
    private fun drawSvgPath(c: Canvas) {
        c.save()
        c.drawColor(Color.TRANSPARENT)
        val viewbox = sprite.localData.getViewbox()
        val svgViewPort = sprite.localData.getSvgViewPort()
        c.translate(-svgViewPort.left,-svgViewPort.top)
        val scale = Math.min(
            viewbox.width() * 1f / svgViewPort.width(),
            viewbox.height() * 1f / svgViewPort.height()
        )
        c.scale(scale,scale)
        //上一个出现的那部分元素
        for (i in index-1 downTo 0){
            val path = mPaths[i]
            if (path.strokePaint != null) {
                path.strokePaint!!.alpha = 255
                c.drawPath(path.path, path.strokePaint!!)
            }
        }
        //当前的最后一个元素
        val paint = mPaths[index % mPaths.size].strokePaint
        if (paint != null) {
            paint.alpha = 255
            c.drawPath(mPath, paint)
        }
        c.restore()
    }

}
