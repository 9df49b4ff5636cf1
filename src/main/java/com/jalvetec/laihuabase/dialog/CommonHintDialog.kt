/*
 * Shows a centered, fixed-size hint dialog with a title, a message and one action button. The
 * texts, click handling and cancelability are set through chainable setters that each return this.
 * A button click goes to the registered CommonClickListener and is then reported to the Sensors
 * Data analytics SDK.
 */
package com.jalvetec.laihuabase.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import com.android.laihuabase.R
import com.jalvetec.framework.utils.function.dip2px
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CommonHintDialog(context: Context) : BaseCenterDialog(context) {

    private var mContentView: View? = null

    override fun getStyleId(): Int {
        return R.style.dialog_style
    }

    override fun getResId(): Int {
        return R.layout.laihuabase_module_hint_layout
    }

    /**
     * 306 dp wide and 220 dp tall, converted to pixels by dip2px.
     */
    override fun getDialogWidth(): Int {
        return dip2px(306f)
    }

    /**
     * One flag drives both back-key cancel and outside-tap cancel, overriding the false set by the
     * base class.
     */
    fun setCancelBle(cancel:Boolean): CommonHintDialog {
        dialog.setCancelable(cancel)
        dialog.setCanceledOnTouchOutside(cancel)
        return this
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
     * Does nothing if the stored content view or its title view is null.
     */
    fun setTitle(text:String): CommonHintDialog {
        mContentView?.findViewById<TextView>(R.id.title)?.let {
            it.text = text
        }
        return this
    }

    fun setContentText(text:String): CommonHintDialog {
        mContentView?.findViewById<TextView>(R.id.content)?.let {
            it.text = text
        }
        return this
    }

    fun setOprationText(text:String): CommonHintDialog {
        mContentView?.findViewById<TextView>(R.id.opration_btn)?.let {
            it.text = text
        }
        return this
    }

    private var mCommonClickListenrs:CommonClickListener? =null
    fun setCommonClickListener(listener: CommonClickListener): CommonHintDialog {
        mCommonClickListenrs = listener
        return this
    }

    override fun isBackgroundDimEnabled(): Boolean {
        return false
    }

    interface CommonClickListener{
        fun click(dialog: CommonHintDialog, view: View)
    }

}
