/*
 * Turns a text Layout into timed horizontal strokes, one per non-empty line, for subclasses to
 * animate. The init block runs initPath, which gives each line a segment across its vertical
 * middle and a time window sized by its character count, and sums the windows into totalTime.
 * Setting progress maps it onto currentTime. draw wraps the subclass onDraw in an inverse scale
 * and resets pointF to the first line start when progress is 0.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.text.Layout

abstract class TextTool(private val textLayout: Layout) {


    companion object {
        /**
         * Time units per character, so a line of 5 characters spans 500 units.
         */
        protected const val CHAR_TIME = 100
    }

    /** 绘制的总时长**/
    var totalTime = 0
        private set
    protected var currentTime = 0

    /** 需要绘制的路径集合**/
    protected val pointList = ArrayList<LineText>()

    /** 需要绘制的当前路径**/
    protected val pointF = PointF()

    /**
     * Maps a 0..1 fraction onto the timeline, rounded: with totalTime 800, progress 0.5 gives
     * currentTime 400.
     */
    var progress = 1f
        set(value) {
            field = value
            currentTime = Math.round(totalTime * value)
        }

    private val linePaint: Paint by lazy {
        Paint().apply {
            color = Color.RED
            style = Paint.Style.STROKE
            // The stroke is as thick as the layout's text size.
            strokeWidth = textLayout.paint.textSize
        }
    }

    var scaleX = 1f
        set(value) {
            field = value
            linePaint.strokeWidth = textLayout.paint.textSize
        }

    var scaleY = 1f
        set(value) {
            field = value
            linePaint.strokeWidth = textLayout.paint.textSize
        }


    init {
        initPath()
        // Runs after initPath so that currentTime uses the totalTime just summed; progress is
        // still 1 here, so currentTime equals totalTime.
        currentTime = Math.round(totalTime * progress)
    }

    /**
     * Integer midpoint of the line's top and bottom: top 10 and bottom 45 give 27.
     */
    private fun Layout.lineMid(line: Int) = (getLineTop(line) + getLineBottom(line)) / 2

    /*判断这一行是否是空行*/
    private fun Layout.isEmptyLine(line: Int) =
        text.length <= getLineStart(line) || (text[this.getLineStart(line)]) == '\n'


    /*初始化路径及总时长*/
    private fun initPath() {
        pointList.clear()
        for (line in 0 until textLayout.lineCount) {
            if (textLayout.isEmptyLine(line)) {
                continue
            }
            println("lineleft = ${textLayout.getLineLeft(line)}" + " lineRight = ${textLayout.getLineRight(line)}")
            val start = PointF(textLayout.getLineLeft(line), textLayout.lineMid(line).toFloat())
            val end = PointF(textLayout.getLineRight(line), textLayout.lineMid(line).toFloat())
            val lineStart = textLayout.getLineStart(line)
            val lineEnd = textLayout.getLineEnd(line)
            // Windows follow each other with no gap: lines of 5 and then 3 characters get 0..500
            // and 500..800.
            val lastTotalTime = totalTime
            totalTime += (lineEnd - lineStart) * CHAR_TIME

            val lineText = LineText(
                start = lineStart, end = lineEnd, startPointF = start,
                endPointF = end, startTime = lastTotalTime,
                endTime = totalTime, paint = linePaint
            )
            pointList.add(lineText)
        }
    }


    abstract fun onDraw(canvas: Canvas)

    class LineText(
        var start: Int,
        var end: Int,
        var startPointF: PointF,
        var endPointF: PointF,
        val startTime: Int,
        val endTime: Int,
        val paint: Paint
    )

    fun draw(canvas: Canvas) {
        if (pointList.isNotEmpty()) {
            canvas.save()
            // Divides drawing by scaleX and scaleY; the restore below undoes this, so later
            // drawing on the canvas is unaffected.
            canvas.scale(1f / scaleX, 1f / scaleY)
            onDraw(canvas)
            if (progress == 0f && pointList.isNotEmpty()) {
                pointF.x = pointList[0].startPointF.x
                pointF.y = pointList[0].startPointF.y
            }
            canvas.restore()
        }
    }
}
