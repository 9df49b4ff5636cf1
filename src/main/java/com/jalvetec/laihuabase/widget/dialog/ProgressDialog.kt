/*
 * A non-cancelable dialog with a donut progress ring, a tips line and a close button. Progress
 * only advances: setProgress accepts a value that is at least one above the last accepted value
 * and no higher than 99. show() resets the progress to 1. Ring updates are posted to the view's UI
 * thread, while mLastProgress changes at once. The close button dismisses the dialog and then
 * calls clickListener.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.android.laihuabase.R
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.laihuabase.widget.progressbar.DonutProgress
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class ProgressDialog(context: Context) : Dialog(context) {
    lateinit var mProgress: DonutProgress
    lateinit var btnClose: View
    var clickListener: ((View) -> Unit)? = null

    /**
     * Because this starts at 1, the first accepted setProgress value is 2 or more.
     */
    var mLastProgress = 1

    init {
        initDialog(context)
        mLastProgress = 1
    }

    private fun initDialog(ctx: Context) {
        val contentView = LayoutInflater.from(ctx).inflate(R.layout.dialog_progress_loading, null)
        mProgress = contentView.findViewById(R.id.loading_progressbar)
        btnClose = contentView.findViewById(R.id.btn_close)
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        setContentView(contentView, params)
        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closed.
        btnClose.setOnClickListener {
            dismiss()
            clickListener?.invoke(it)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        setCancelable(false)
    }

    fun setOnClickListener(listener: (View) -> Unit){
        clickListener = listener
    }

    fun setTipsText(text: String) {
        // This works at any time after construction, because setContentView runs in initDialog.
        val tips = findViewById<TextView>(R.id.tv_loading_tips)
        tips.text = text
    }

    fun setCancelBtnShow(isShow:Boolean){
        btnClose.setVisible(isShow)
    }

    /** Property form of [setProgress]; reads the last accepted value. */
    var progress: Int
        /**
         * The JvmName accessors keep the property's setter from clashing on the JVM with the
         * setProgress(Int) function below.
         */
        @JvmName("progressOf") get() = mLastProgress
        @JvmName("progressTo") set(value) = setProgress(value)

    fun setProgress(progress: Int) {
        JalvetecLogger.d("setPreogress $progress lastProgress $mLastProgress")
        // For example, with a last value of 40, 41 is accepted, while 40 and 100 are ignored.
        if (mLastProgress+1 <= progress && 99 >= progress){
            mLastProgress = progress
            mProgress.post {
                mProgress.progress = progress
            }
        }
    }

    override fun show() {
        JalvetecLogger.d("call show!")
        // The progress is reset before super.show(), so a reused dialog starts again from 1.
        mLastProgress = 1
        mProgress.post {
            mProgress.progress = mLastProgress
        }
        super.show()
    }
}
