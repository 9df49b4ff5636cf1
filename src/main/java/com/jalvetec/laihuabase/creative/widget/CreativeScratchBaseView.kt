/*
 * Builds a scratch-style reveal from stroked paths. createPaths covers a box with parallel
 * diagonal strokes that alternate direction. Each stroke goes through addPath, so the inherited
 * length setter plays them as one stroke. makeSrc renders the part drawn so far into a new bitmap
 * using mPaint, a red opaque stroke 3 wider than DEFAULT_PAINT_STROKE.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import com.jalvetec.androidsvg.SVGPath
import kotlin.math.sqrt

abstract class CreativeScratchBaseView : CreativePathView {

    protected var mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    override var mPath = Path()
    protected lateinit var maskPaint: Paint



    constructor(context: Context) : super(context){
        init()
    }

    constructor(context: Context, attrs: AttributeSet?):super(context, attrs){
        init()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        init()
    }

    fun init(){
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.setStrokeWidth(DEFAULT_PAINT_STROKE + 3)
        mPaint.setColor(Color.RED)
        mPaint.setAlpha(0xff)
        mPaint.setStyle(Paint.Style.STROKE)
        maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        maskPaint.setFilterBitmap(false)
    }

    /**
     * Paths before index are drawn whole, then the partial mPath; with index -1 only mPath is
     * drawn. Non-positive sizes get a blank 1x1 bitmap, since createBitmap rejects them.
     */
    fun makeSrc(w: Int, h: Int): Bitmap {
        var bitmap: Bitmap
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bitmap)
            for (i in index - 1 downTo 0) {
                c.drawPath(mPaths[i].path, mPaint)
            }
            c.drawPath(mPath, mPaint)
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        return bitmap
    }

    // Covers the view box with alternating diagonal stroke paths
    open fun createPaths(viewBox: RectF?) {
        // Clearing first makes repeated calls replace the strokes rather than add to them.
        length = 0f
        mPaths.clear()
        if (viewBox == null)
            return
        val paintLength = (DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE / 2).let {
            sqrt(it.toDouble()).toFloat()
        }
        val pathLength = (DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE * 2).let {
            sqrt(it.toDouble()).toFloat()
        }
        // The grown box lets strokes begin and end outside the view box, so corners get covered.
        val left = viewBox.left - paintLength
        val top = viewBox.top - paintLength
        val right = viewBox.right + paintLength
        val bottom = viewBox.bottom + paintLength
        val viewBoxF = RectF(left, top, right, bottom)
        var i = 1
        do {
            val start = FloatArray(2)
            val end = FloatArray(2)
            if (pathLength * i > viewBoxF.width()) {
                start[0] = right
                start[1] = viewBox.top + pathLength * i - viewBoxF.width()
            } else {
                start[0] = viewBox.left + pathLength * i
                start[1] = top
            }
            if (pathLength * i > viewBoxF.height()) {
                end[0] = viewBox.left + pathLength * i - viewBoxF.height()
                end[1] = bottom
            } else {
                end[0] = left
                end[1] = viewBox.top + pathLength * i
            }
            val path = Path()
            // Odd lines run from upper right to lower left and even lines run back, so playing
            // them in order sweeps to and fro.
            if (i % 2 != 0) {
                path.moveTo(start[0], start[1])
                path.lineTo(end[0], end[1])
            } else {
                path.moveTo(end[0], end[1])
                path.lineTo(start[0], start[1])
            }
            addPath(SVGPath(path, mPaint, null, "", 1f))
            // Lines stop once a step passes grown width plus height; the 100x50 box gets 8.
            i++
        } while (!(pathLength * (i - 1) > viewBoxF.height() + viewBoxF.width()))
    }

    companion object {

        protected var DEFAULT_PAINT_STROKE = 20F
    }
}
