/*
 * Shows an app update prompt whose title, description and force flag come from the fragment
 * arguments, normally built by getUpdateDialog. The download button runs its action if one was set
 * and always dismisses. Closing, whether by the icon or the back key, goes through onCancelClick,
 * which does nothing in forced mode, so a forced dialog can only be left by downloading.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.laihuabase.R
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class UpdateDialog : BaseDialogFragment(), View.OnClickListener {

    lateinit var cancelClick: () -> Unit
    lateinit var downClick: () -> Unit
    /**
     * This is read from the arguments in init, and onCancelClick consults it to block closing.
     */
    var isForce = false
    override fun getResId() = R.layout.dialog_update

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tv_update_download).setOnClickListener(this)
        // The non-null assertion throws if the fragment was created without arguments.
        isForce  = arguments!!.getBoolean("isForce")
        val title  = arguments!!.getString("title")
        val desc  = arguments!!.getString("desc")

        if (isForce) {
            // GONE removes the close icon from layout, so the listener set below cannot fire while
            // forced.
            requireView().findViewById<ImageView>(R.id.iv_update_close).visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.iv_update_close).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_update_title).text = title
        requireView().findViewById<TextView>(R.id.tv_update_desc).text = desc
        // This lets a long description scroll inside the text view.
        requireView().findViewById<TextView>(R.id.tv_update_desc).movementMethod = ScrollingMovementMethod()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_update_close -> { /*取消*/
                onCancelClick()
            }
            R.id.tv_update_download -> { /*去更新*/
                if (this::downClick.isInitialized) {
                    downClick.invoke()
                }
                dismissAllowingStateLoss()
            }
        }
        //神策埋点自动收集埋点
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * For example, with isForce true, both the close icon and the back key reach here and nothing
     * happens.
     */
    fun onCancelClick() {
        if (!isForce) {
            if (this::cancelClick.isInitialized) {
                cancelClick.invoke()
            }
            dismissAllowingStateLoss()
        }
    }

    fun callback(cancel: () -> Unit = {}, download: () -> Unit = {},): UpdateDialog {
        cancelClick = cancel
        downClick = download
        return this
    }

    override fun initFragmentConfig(fragmentConfig: BaseDialogFragment.DialogFragmentConfig) {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.let {
            return object : Dialog(it, theme) {
                override fun onBackPressed() {
                    onCancelClick()
                }
            }
        } ?: throw NullPointerException()
    }
}
