/*
 * An import dialog with a title, a tips line, a cancel button and an optional progress bar, built
 * on BaseDialogFragment. Each setter stores its value in a field and also writes it to the view if
 * the view exists. init copies the stored fields onto the views, so setters may be called before
 * or after the views are created. The cancel button only calls the registered callback and does
 * not close the dialog itself.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.android.laihuabase.R
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.laihuabase.utils.setVisible
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.dialog_video_import.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ImportDialog : BaseDialogFragment(), View.OnClickListener {
    override fun init(savedInstanceState: Bundle?) {
        view_parent.round(14f)
        tv_import_cancel.round(22f, Color.parseColor("#42ccff"))
        tv_import_cancel.setOnClickListener(this)

        // This reapplies values that were set before the views existed; a null field keeps the
        // text from the layout.
        mTitle?.also {
            tv_title.text = it
        }

        mSecTitle?.also {
            tv_import_tips.text = it
        }

        mBtnText?.also {
            tv_import_cancel.text = it
        }

        // The progress bar is visible unless setProgressShow(false) was called.
        pb_import_progress.setVisible(mIsShowProgress)
    }

    override fun getResId(): Int {
        return R.layout.dialog_video_import
    }

    /**
     * This callback is invoked on the cancel click. Closing the dialog is left to the callback.
     */
    private var mCancelCallback: (() -> Unit)? = null

    fun setCancelCallback(cb: (() -> Unit)) {
        mCancelCallback = cb
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {

    }

    override fun onBack() {

    }

    private var mTitle: String? = null

    fun setTitle(title: String) {
        mTitle = title
        // The safe call covers the case where the synthetic view is still null; init applies
        // mTitle later.
        tv_title?.text = title
    }

    private var mSecTitle: String? = null
    fun setSecTitle(title: String) {
        mSecTitle = title
        tv_import_tips?.text = title
    }

    private var mBtnText: String? = null

    fun setBtnText(text: String) {
        mBtnText = text
        tv_import_cancel?.text = text
    }

    private var mIsShowProgress = true
    fun setProgressShow(isShow: Boolean) {
        mIsShowProgress = isShow
        pb_import_progress?.setVisible(isShow)
    }

    override fun onClick(v: View?) {
        mCancelCallback?.invoke()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    fun setProgress(progress: Float) {
        // The fraction is converted to a percent and truncated; 0.456f becomes 45.6, then 45.
        setProgress((progress * 100).toInt())
    }

    fun setProgress(progress: Int) {
        // Work is posted to the main thread, so callers may be on any thread. Only a strictly
        // higher value than the bar's current one is applied, and nothing happens if the bar is
        // gone.
        GlobalScope.launch(Dispatchers.Main) {
            var pg = pb_import_progress?.progress
            if (pg != null && progress > pg) {
                pb_import_progress?.progress = progress
            }
        }
    }
}
