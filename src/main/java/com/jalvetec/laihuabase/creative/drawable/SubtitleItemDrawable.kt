/*
 * Holds one subtitle item and lays out its text once, centered in a StaticLayout maxWidth wide
 * that uses a TextPaint with default settings. contains tells whether a playback time falls inside
 * the item's start and end times, and render draws the layout at the canvas origin.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.jalvetec.laihuabase.model.SubtitleItemData
import com.jalvetec.laihuabase.model.secToMills

class SubtitleItemDrawable(val maxWidth:Int, var subtitleItemData: SubtitleItemData){

    private val TAG = javaClass.simpleName

    private var staticLayout:StaticLayout? = null

    private var textPaint:TextPaint = TextPaint()


    init {
        updateStaticLayout()
    }

    /**
     * The layout is built only while it is null, so later changes to subtitleItemData.text do not
     * change what is drawn.
     */
    private fun updateStaticLayout(){
        if(staticLayout == null){
            val text = subtitleItemData.text
            staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder.obtain(text, 0, text.length, textPaint, maxWidth).apply {
                    setLineSpacing(0f, 1f)
                    setIncludePad(true)
                    setAlignment(Layout.Alignment.ALIGN_CENTER)
                }.build()
            } else
                StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true)
        }
    }

    fun contains(time:Long):Boolean {
        // Both ends are inclusive: a time equal to the converted start or end counts as inside.
        return (time >= subtitleItemData.startTime.secToMills() &&  time <= subtitleItemData.endTime.secToMills())
    }


    fun render(canvas: Canvas){
        staticLayout?.apply {
            draw(canvas)
        }
    }

}
