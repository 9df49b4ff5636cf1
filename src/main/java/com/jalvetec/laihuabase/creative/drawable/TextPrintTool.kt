/*
 * Animates the type enter effect. Each line segment's stroke grows by the measured width of the
 * characters revealed so far rather than linearly, so the stroke end moves in steps of whole
 * characters while its height is interpolated.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.text.Layout
import android.text.TextPaint

import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.model.Font

class TextPrintTool(textLayout: Layout, val font: Font, val text: String) : TextTool(textLayout) {
    private val textPaint = TextPaint().apply {
        color = font.color.parseColor()
        textSize = font.fontSize
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until pointList.size) {
            val lineText = pointList[i]
            if (currentTime in lineText.startTime..lineText.endTime) {
                val progress:Float = (currentTime - lineText.startTime)/(lineText.endTime-lineText.startTime).times(1f)
                // The revealed count scales with progress and is truncated. For example, a line
                // spanning characters 10 to 30 at progress 0.5 reveals characters 10 to 20.
                val revealedEnd = ((lineText.end-lineText.start) * progress).toInt() + lineText.start
                val revealedText = text.substring(lineText.start, revealedEnd)
                val stopX = lineText.startPointF.x + textPaint.measureText(revealedText)
                val stopY = lineText.startPointF.y + (lineText.endPointF.y - lineText.startPointF.y) * progress
                canvas.drawLine(lineText.startPointF.x, lineText.startPointF.y, stopX, stopY, lineText.paint)
                pointF.x = stopX
                pointF.y = stopY
            } else if (currentTime > lineText.endTime) {
                // Finished lines are drawn in full and leave the pen at their end point.
                canvas.drawLine(lineText.startPointF.x, lineText.startPointF.y, lineText.endPointF.x, lineText.endPointF.y, lineText.paint)
                pointF.x = lineText.endPointF.x
                pointF.y = lineText.endPointF.y
            }
        }
    }
}
