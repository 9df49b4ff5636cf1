/*
 * A composite time bar inflated from a layout holding a draggable SeekBar, a read-only
 * ProgressBar, and elapsed-time and duration labels. isEnableSeek chooses which bar shows; it
 * comes from the first TimeSeekBar styleable attribute and defaults to true. setDuration and
 * setTime feed both bars in milliseconds and render labels as mm:ss. The wrapped seek listener
 * forwards every event, refreshes the elapsed label, and reports each finished drag to Sensors
 * Data.
 */
package com.jalvetec.video.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class TimeSeekBar @JvmOverloads constructor(
    context: Context,
    var attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    var isEnableSeek = true//是否允许拖动
        set(value) {
            field = value
            // The SeekBar becomes INVISIBLE rather than GONE, so it keeps its space and the bars
            // occupy the same area.
            if (value) {
                findViewById<SeekBar>(R.id.sb).visibility = View.VISIBLE
            } else {
                findViewById<SeekBar>(R.id.sb).visibility = View.INVISIBLE
            }
            findViewById<ProgressBar>(R.id.pb).setVisible(!isEnableSeek)
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.time_seek_bar, this)
        // Must follow inflate, because the setter triggered by parseAttr looks up the inflated
        // bars.
        parseAttr()
        findViewById<SeekBar>(R.id.sb).setVisible(isEnableSeek)
        findViewById<ProgressBar>(R.id.pb).setVisible(!isEnableSeek)
    }


    private fun parseAttr() {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.TimeSeekBar, 0, 0
        )
        try {
            // Index 0 is the first attribute in R.styleable.TimeSeekBar; assigning the property
            // runs its setter.
            isEnableSeek = typedArray.getBoolean(0, true)
        } finally {
            typedArray.recycle()
        }
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        findViewById<SeekBar>(R.id.sb).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                listener.onProgressChanged(seekBar, progress, fromUser)
                val time = progress.toTimeStr()
                // Only writes when the text differs, avoiding a relayout on each progress tick
                // within the same second.
                if (findViewById<TextView>(R.id.tv_time).text.toString() != time)
                    findViewById<TextView>(R.id.tv_time).text = time
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                listener.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                listener.onStopTrackingTouch(seekBar)
                // Sends the release of a drag to Sensors Data as a view click.
                SensorsDataAutoTrackHelper.trackViewOnClick(seekBar)
            }
        })
    }

    fun setDuration(duration: Int) {
        findViewById<SeekBar>(R.id.sb).max = duration
        findViewById<ProgressBar>(R.id.pb).max = duration
        // Resets the elapsed label to its zero string, since the bars' progress is not reset here.
        findViewById<TextView>(R.id.tv_time).text = getS(R.string.zero_time)
        findViewById<TextView>(R.id.tv_duration).text = duration.toTimeStr()
    }

    fun setTime(time: Int) {
        if (isEnableSeek)
            // Only the SeekBar path updates the elapsed label, through the wrapped listener if one
            // was set; ProgressBar updates leave the label unchanged.
            findViewById<SeekBar>(R.id.sb).progress = time
        else
            findViewById<ProgressBar>(R.id.pb).progress = time
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //宽度按精确模式测量
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), heightMeasureSpec)
    }

    /**
     * Milliseconds to mm:ss with minutes not capped at 60; for example, 75500 gives 75 seconds,
     * "01:15", and 3723000 gives "62:03".
     */
    private fun Int.toTimeStr() = "${(this / 1000 / 60).pad()}:${(this / 1000 % 60).pad()}"

    /**
     * Pads single digits with one leading zero; 7 gives "07", and 12 is unchanged.
     */
    private fun Int.pad() = if (this < 10) "0$this" else "$this"

}
