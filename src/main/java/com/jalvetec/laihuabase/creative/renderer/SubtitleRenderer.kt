/*
 * Draws every subtitle item whose time range contains a given time. It holds one
 * SubtitleItemDrawable per item, built once from the contents. Items active at the same time are
 * all drawn in contents order, each inside its own save and restore.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

import com.jalvetec.laihuabase.creative.drawable.SubtitleItemDrawable
import com.jalvetec.laihuabase.model.Subtitle

class SubtitleRenderer(val width: Int, val height: Int, private val subtitleData: Subtitle) {

    private val subtitleDrawables = ArrayList<SubtitleItemDrawable>()

    init {
        subtitleData.contents.forEach { subtitleItem ->
            subtitleDrawables.add(SubtitleItemDrawable(100, subtitleItem))
        }
    }


    val tempMatrix = Matrix()
    fun render(time: Long, canvas: Canvas) {
        canvas.save()
        subtitleDrawables.forEach { drawable ->
            if (drawable.contains(time)) {
                canvas.save()
                tempMatrix.reset()
                canvas.concat(tempMatrix)
                drawable.render(canvas)
                canvas.restore()
            }
        }
        canvas.restore()
    }
}
