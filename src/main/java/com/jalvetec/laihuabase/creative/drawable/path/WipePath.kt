/*
 * Builds a zigzag of diagonal lines covering the sprite's viewbox and draws them progressively, so
 * a progress fraction reveals that fraction of their combined length. setup fills paths from init.
 * drawPath turns progress into a length, setLength cuts the partial segment of the line that
 * length falls on into clipPath, and the private drawPath paints earlier lines whole plus that
 * segment. The pen position at the cut reaches callers through updatePoint.
 */
package com.jalvetec.laihuabase.creative.drawable.path

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.RectF

import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite

import kotlin.math.sqrt

class WipePath(val sprite: Sprite) : AbsPath, SpriteRenderer.HandDraw {

    private var pathMeasure = PathMeasure()
    private val DEFAULT_PAINT_STROKE = 20F
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val paths = ArrayList<PathItem>()

    private val viewBox = sprite.localData.viewbox

    class PathItem(val path: Path, val length: Float = 0F) {

    }

    init {
        setup()
    }

    /**
     * The rectangle is the viewbox grown by 20/√2 ≈ 14.14 per side, and each pass advances stepAll
     * by 20·√2 ≈ 28.28. End F follows stepAll along the top then down the right, while S goes down
     * the left then along the bottom. Odd passes run F to S and even ones S to F. The check
     * follows the add: a 100x100 viewbox gives bound 256.57 and 10 lines. Calling setup again
     * appends another set.
     */
    fun setup() {
        paint.strokeWidth = DEFAULT_PAINT_STROKE + 3F
        paint.alpha = 255
        paint.style = Paint.Style.STROKE
        val addValue = sqrt(DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE / 2)
        val step = sqrt(2F * DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE)
        val rectf = RectF(
            viewBox.left - addValue,
            viewBox.top - addValue,
            viewBox.right + addValue,
            viewBox.bottom + addValue
        )
        var count = 0
        // Diagonal strokes, alternating direction, until the whole rectangle is covered
        do {
            count++
            val stepF = FloatArray(2)
            val stepS = FloatArray(2)
            val stepAll = count * step
            if (stepAll > rectf.width()) {
                stepF[0] = rectf.right
                stepF[1] = stepAll - rectf.width()
            } else {
                stepF[0] = stepAll
                stepF[1] = rectf.top
            }
            if (stepAll > rectf.height()) {
                stepS[0] = stepAll - rectf.height()
                stepS[1] = rectf.bottom
            } else {
                stepS[0] = rectf.left
                stepS[1] = stepAll
            }
            val path = Path()
            if (count % 2 != 0) {
                path.moveTo(stepF[0], stepF[1])
                path.lineTo(stepS[0], stepS[1])
            } else {
                path.moveTo(stepS[0], stepS[1])
                path.lineTo(stepF[0], stepF[1])
            }
            addPath(path)
        } while (stepAll <= (rectf.height() + rectf.width()))
    }

    private var totalPathLength = 0F

    override fun getLength(): Float = totalPathLength

    /**
     * Each line is measured open and its length summed into totalPathLength, the scale that
     * progress maps onto.
     */
    private fun addPath(path: Path): Float {
        pathMeasure.setPath(path, false)
        paths.add(PathItem(path, pathMeasure.length))
        totalPathLength += pathMeasure.length
        return pathMeasure.length
    }

    fun drawPath(canvas: Canvas, progress: Float) {
        setLength(getLength() * progress)
        drawPath(canvas)
    }

    /**
     * Lines before index are painted whole; while index is still -1 the range is empty.
     */
    private fun drawPath(c: Canvas) {
        c.drawColor(Color.TRANSPARENT)
        for (i in index - 1 downTo 0) {
            c.drawPath(paths[i].path, paint)
        }
        c.drawPath(clipPath, paint)
    }

    private var clipPath = Path()
    private var index = -1
    private val point = FloatArray(2)
    private var mLaseLength = 0F
    private fun setLength(length: Float) {
        if (length == 0F) {
            return
        }
        var totalLength = 0F
        clipPath.reset()
        paths.forEachIndexed { i, path ->
            val endLength = totalLength + path.length
            if (length < endLength) {
                index = i
                pathMeasure.setPath(paths[index].path, false)
                val stopD = length - totalLength
                pathMeasure.getPosTan(stopD, point, null)
                pathMeasure.getSegment(0F, stopD, clipPath, true)
                mLaseLength = length
                return
            } else if (i == paths.size - 1) {
                index = i
                pathMeasure.setPath(paths[index].path, false)
                val stopD = path.length
                pathMeasure.getPosTan(stopD, point, null)
                pathMeasure.getSegment(0F, length - totalLength, clipPath, true)
                mLaseLength = length
                return
            }
            totalLength = endLength
        }
    }

    override fun updatePoint(point: PointF) {
        point.x = this.point[0]
        point.y = this.point[1]
    }

    fun reset() {
    }

}
