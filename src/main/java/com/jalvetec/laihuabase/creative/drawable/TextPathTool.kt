/*
 * Animates the write enter effect by drawing each of the tool's line segments as a stroke that
 * grows from its start point to its end point over the segment's time span, and reports the pen
 * position through updatePoint.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.PointF
import android.text.Layout

import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer

class TextPathTool(textLayout: Layout) : TextTool(textLayout) , SpriteRenderer.HandDraw {

    override fun updatePoint(point: PointF) {
        point.x = pointF.x
        point.y = pointF.y
    }
    override fun onDraw(canvas: Canvas) {
        // Segments are visited in list order, so pointF ends at the last segment that is running
        // or finished.
        for (i in 0 until pointList.size) {
            val lineText = pointList[i]
            if (currentTime in lineText.startTime..lineText.endTime) {
                // The denominator is multiplied by 1f so the quotient is a fraction. For example,
                // start 100, end 300 and current time 200 give 0.5, which puts the stop point
                // halfway along the segment.
                val progress:Float = (currentTime - lineText.startTime)/(lineText.endTime-lineText.startTime).times(1f)
                val stopX = lineText.startPointF.x + (lineText.endPointF.x - lineText.startPointF.x) *  progress
                val stopY = lineText.startPointF.y + (lineText.endPointF.y - lineText.startPointF.y) * progress
                canvas.drawLine(lineText.startPointF.x, lineText.startPointF.y, stopX, stopY, lineText.paint)
                pointF.x = stopX
                pointF.y = stopY
            } else if (currentTime > lineText.endTime) {
                canvas.drawLine(lineText.startPointF.x, lineText.startPointF.y, lineText.endPointF.x, lineText.endPointF.y, lineText.paint)
                pointF.x = lineText.endPointF.x
                pointF.y = lineText.endPointF.y
            }
        }
    }
}
