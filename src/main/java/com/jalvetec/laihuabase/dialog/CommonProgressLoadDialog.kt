/*
 * Shows a centered dialog that is 306 dp wide, with its height left to the base default. It holds
 * a progress bar plus a title, a message and an action button. Setters return this for chaining,
 * updateProgress moves the bar, and isShow reports whether the dialog is visible. Button clicks go
 * to the registered CommonClickListener and are then reported to the Sensors Data analytics SDK.
 */
package com.jalvetec.laihuabase.dialog

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.android.laihuabase.R
import com.jalvetec.framework.utils.function.dip2px
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CommonProgressLoadDialog(context: Context) : BaseCenterDialog(context) {

    private var mContentView: View? = null
    private var mProgressBar: ProgressBar? = null

    fun  isShow(): Boolean = dialog.isShowing

    override fun getStyleId(): Int {
        return R.style.dialog_style
    }

    override fun getResId(): Int {
        return R.layout.laihuabase_module_progress_dialog_layout
    }

    override fun getDialogWidth(): Int {
        return dip2px(306f)
    }


    override fun initView(contentView: View) {
        mContentView = contentView
        contentView?.findViewById<TextView>(R.id.opration_btn)?.let {
            it.setOnClickListener { view ->
                mCommonClickListenrs?.click(this, view)
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }
        mProgressBar = contentView?.findViewById(R.id.progress)
    }

    /**
     * ProgressBar clamps the value into its own range; nothing happens if no bar is stored.
     */
    fun updateProgress(progress:Int) {
        mProgressBar?.setProgress(progress)
    }

    /**
     * One flag sets both back-key and outside-tap cancel, replacing the false that the base class
     * applies.
     */
    fun setCancelBle(cancel:Boolean): CommonProgressLoadDialog {
        dialog.setCancelable(cancel)
        dialog.setCanceledOnTouchOutside(cancel)
        return this
    }

    /**
     * Each text setter is a no-op when the stored content view or the target TextView is null.
     */
    fun setTitle(text:String): CommonProgressLoadDialog {
        mContentView?.findViewById<TextView>(R.id.title)?.let {
            it.text = text
        }
        return this
    }

    fun setContentText(text:String): CommonProgressLoadDialog {
        mContentView?.findViewById<TextView>(R.id.content)?.let {
            it.text = text
        }
        return this
    }

    fun setOprationText(text:String): CommonProgressLoadDialog {
        mContentView?.findViewById<TextView>(R.id.opration_btn)?.let {
            it.text = text
        }
        return this
    }

    private var mCommonClickListenrs: CommonClickListener? =null
    fun setCommonClickListener(listener: CommonClickListener): CommonProgressLoadDialog {
        mCommonClickListenrs = listener
        return this
    }

    override fun isBackgroundDimEnabled(): Boolean {
        return false
    }

    interface CommonClickListener{
        fun click(dialog: CommonProgressLoadDialog, view: View)
    }

}
