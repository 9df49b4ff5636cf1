/*
 * Draws the subtitle item that is active at a given time, reusing one SubtitleDrawable. The
 * drawable gets new data only when the active text changes. Drawing is placed by the caller's
 * canvas matrix and then by the subtitle's own matrix.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix

import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.drawable.SubtitleDrawable
import com.jalvetec.laihuabase.model.Subtitle
import com.jalvetec.laihuabase.model.hasSubtitle
import com.jalvetec.laihuabase.utils.SubtitleStyleMgr

class SubtitleRender(val width: Int, val height: Int, subtitleData: Subtitle?) {

    private var subtitleData: Subtitle? = subtitleData


    private var mLastSubtitleText = ""

    init {
        subtitleData?.let {
            // A subtitle with content but no matrix gets one that holds only a vertical shift of
            // outward.y.
            if (it.matrix == null && it.hasSubtitle()) {
                it.matrix = Matrix()
                it.matrix!!.postTranslate(0f, it.outward.y)
            }
        }
    }


    private val mSubtitleDrawable = SubtitleDrawable(null, width)


    fun render(time: Long, canvas: Canvas, canvasMatrix: Matrix?) {
        if (!SceneEntitySetMgr.isTimeInSubtitleRange(time)) return
        subtitleData?.let {
            for (st in it.contents) {
                val startTime = st.getStartTime()
                val endTime = st.getEndTime()
                // If items overlap, the last active one in contents wins. The text comparison
                // keeps an unchanged item from being reset every frame.
                if (startTime <= time && endTime >= time && mLastSubtitleText != st.text) {
                    mSubtitleDrawable.setSubtitleData(st, width)
                    mLastSubtitleText = st.text
                }
            }
            // If no item covers time, nothing is drawn, but the drawable keeps the last text it
            // was given.
            if (it.contents.none { st -> st.getStartTime() <= time && st.getEndTime() >= time }) return@let

            mSubtitleDrawable.updateStyle(SubtitleStyleMgr.instance.getCurrStyle())

            canvas.save()

            canvas.concat(canvasMatrix)

            canvas.concat(it.matrix)
            canvas.translate(0f, -mSubtitleDrawable.textHeight)
            mSubtitleDrawable.render(canvas)
            canvas.restore()
        }

    }

}
