/*
 * Shows a centered 306 by 220 dp dialog, built from the ring dialog layout, with a title, a
 * message and one action button. Chainable setters fill in the texts, set cancelability and
 * register a CommonClickListener. Clicks reach that listener and are then reported to the Sensors
 * Data analytics SDK.
 */
package com.jalvetec.laihuabase.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import com.android.laihuabase.R
import com.jalvetec.framework.utils.function.dip2px
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CommonRingLoadDialog(context: Context) : BaseCenterDialog(context) {

    private var mContentView: View? = null

    override fun getStyleId(): Int {
        return R.style.dialog_style
    }

    /**
     * Back-key and outside-tap cancel both follow this flag, replacing the false set by the base
     * class.
     */
    fun  setCancelBle(cancel:Boolean):CommonRingLoadDialog {
        dialog.setCancelable(cancel)
        dialog.setCanceledOnTouchOutside(cancel)
        return this
    }

    override fun getResId(): Int {
        return R.layout.laihuabase_module_ring_dialog_layout
    }

    override fun getDialogWidth(): Int {
        return dip2px(306f)
    }

    override fun getDialogHeight(): Int {
        return dip2px(220f)
    }


    override fun initView(contentView: View) {
        mContentView = contentView
        contentView?.findViewById<TextView>(R.id.opration_btn)?.let {
            it.setOnClickListener {view->
                mCommonClickListenrs?.click(this, view)
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

    }

    /**
     * Returns this even when the content view or title view is null and nothing changes.
     */
    fun setTitle(text:String): CommonRingLoadDialog {
        mContentView?.findViewById<TextView>(R.id.title)?.let {
            it.text = text
        }
        return this
    }

    fun setContentText(text:String): CommonRingLoadDialog {
        mContentView?.findViewById<TextView>(R.id.content)?.let {
            it.text = text
        }
        return this
    }

    fun setOprationText(text:String): CommonRingLoadDialog {
        mContentView?.findViewById<TextView>(R.id.opration_btn)?.let {
            it.text = text
        }
        return this
    }

    private var mCommonClickListenrs:CommonClickListener? =null
    fun setCommonClickListener(listener: CommonClickListener): CommonRingLoadDialog {
        mCommonClickListenrs = listener
        return this
    }

    override fun isBackgroundDimEnabled(): Boolean {
        return false
    }

    interface CommonClickListener{
        fun click(dialog: CommonRingLoadDialog, view: View)
    }

}
