/*
 * Builds a settings page where the user switches Bluetooth remote control on or off with two
 * mutually exclusive buttons, and dims the control tips while it is off. The inflated layout fills
 * this ConstraintLayout, and its scroll offset and any user toggle go to the
 * IRecordSettingChangeListener passed in. The isOpen flag drives both the buttons' selected state
 * and the tips' alpha. onClick and setBluetoothControlOpen update the views in the same way, but
 * only onClick notifies the listener.
 */
package com.jalvetec.video.illustrate.widget.setting

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.jalvetec.framework.utils.function.round
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class SettingPageSwitchLayout @JvmOverloads constructor(
    context: Context,
    private val iRecordSettingChangeListener: IRecordSettingChangeListener,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Inflated without a parent, then added below at match-parent size; every view lookup goes
     * through it.
     */
    private val itemView = LayoutInflater.from(context).inflate(R.layout.layout_setting_page_switch, null, false)

    private var isOpen = false

    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Each scroll change forwards the new vertical offset to the listener, not a delta.
        itemView.findViewById<NestedScrollView>(com.jalvetec.video.R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY  ->
            iRecordSettingChangeListener.onScrollToTop(scrollY)
        })

        itemView.findViewById<TextView>(R.id.tvPreviousPiece).round(4f, Color.parseColor("#FF484848"))
        itemView.findViewById<TextView>(R.id.tvNextPiece).round(4f, Color.parseColor("#FF484848"))
        itemView.findViewById<TextView>(R.id.tvPlayKeyword).round(4f, Color.parseColor("#FF484848"))

        itemView.findViewById<TextView>(R.id.tvBluetoothControlClose).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.tvBluetoothControlOpen).setOnClickListener(this)

        // This selection matches the initial isOpen of false, so the tips below start at 0.3
        // alpha.
        itemView.findViewById<TextView>(R.id.tvBluetoothControlClose).isSelected = true
        itemView.findViewById<TextView>(R.id.tvBluetoothControlOpen).isSelected = false
        setBluetoothControlTipsAlpha()
    }

    fun setBluetoothHeadsetState(state: Int?){
    }

    /**
     * Syncs the display from outside without calling onPageSwitchChange. An unchanged value
     * returns early and skips the view updates.
     */
    fun setBluetoothControlOpen(isOpen: Boolean){
        if(this.isOpen == isOpen){
            return
        }
        this.isOpen = isOpen
        itemView.findViewById<TextView>(R.id.tvBluetoothControlClose).isSelected = !this.isOpen
        itemView.findViewById<TextView>(R.id.tvBluetoothControlOpen).isSelected = this.isOpen

        setBluetoothControlTipsAlpha()
    }

    private fun setBluetoothControlTipsAlpha(){
        itemView.findViewById<TextView>(R.id.tvPrevious).alpha = if(isOpen) 1f else 0.3f
        itemView.findViewById<TextView>(R.id.tvNext).alpha = if(isOpen) 1f else 0.3f
        itemView.findViewById<TextView>(R.id.tvPlayPause).alpha = if(isOpen) 1f else 0.3f
        itemView.findViewById<TextView>(R.id.tvPreviousPiece).alpha = if(isOpen) 1f else 0.3f
        itemView.findViewById<TextView>(R.id.tvNextPiece).alpha = if(isOpen) 1f else 0.3f
        itemView.findViewById<TextView>(R.id.tvPlayKeyword).alpha = if(isOpen) 1f else 0.3f
    }

    override fun onClick(v: View?) {
        // Only the two Bluetooth buttons change state; a click on any other view goes straight to
        // tracking.
        if(v?.id == R.id.tvBluetoothControlClose || v?.id == R.id.tvBluetoothControlOpen){
            val tempOpen = v?.id == R.id.tvBluetoothControlOpen
            // Tapping the button that is already selected, e.g. Open while isOpen is true, only
            // records the click and does not notify the listener.
            if(isOpen == tempOpen){
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
                return
            }

            isOpen = tempOpen

            itemView.findViewById<TextView>(R.id.tvBluetoothControlClose).isSelected = !this.isOpen
            itemView.findViewById<TextView>(R.id.tvBluetoothControlOpen).isSelected = this.isOpen

            setBluetoothControlTipsAlpha()

            iRecordSettingChangeListener.onPageSwitchChange(isOpen)
        }
        // Each click is tracked once, either here or in the early return above.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
