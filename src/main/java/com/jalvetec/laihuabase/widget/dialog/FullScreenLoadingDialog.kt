/*
 * A full-screen, non-cancelable loading overlay with a progress bar, a percentage label and a tips
 * line. onCreate sets the style and blocks dismissal, onStart stretches the window over the screen
 * with a transparent background, and onViewCreated rounds the bar and sizes it from the screen
 * width. setProgress and setText write straight into the inflated view, so they only show anything
 * once the view exists. Progress never moves backwards, because mLastProcess holds the highest
 * value accepted so far.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.android.laihuabase.R
import com.jalvetec.framework.utils.function.computeWidthWithScreenW
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class FullScreenLoadingDialog : DialogFragment() {

    /**
     * This is the fraction of the screen width given to the progress bar. It is read only in
     * onViewCreated, so changing it afterwards does not resize the bar.
     */
    var progressWidthRatio = 0.5733333f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme)
        // With this set, the back key and outside touches cannot close the dialog until
        // setCanBack(true) is called.
        this.isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated with a null parent, so the size comes from the window layout set
        // in onStart.
        return inflater.inflate(R.layout.dialog_full_screen_loading, null)
    }
    override fun onStart() {
        super.onStart()
        // This runs in onStart, when the dialog window exists. The transparent drawable lets the
        // layout's own background show instead of the default dialog frame.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable( ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ProgressBar>(R.id.pg_dialog_full_screen_progress)
                .round(5f)
        view.findViewById<ProgressBar>(R.id.pg_dialog_full_screen_progress)
            .computeWidthWithScreenW(progressWidthRatio)
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    fun setCanBack(cancel: Boolean){
        this.isCancelable = cancel
    }
    private var mLastProcess = 0
    fun setProgress(process:Int, isNotUpdateText: Boolean = false){
        // A value equal to the last one is still accepted and redrawn, while a lower one is
        // dropped; after 40, a call with 30 does nothing. A value passed before the view exists
        // still raises mLastProcess but is never drawn.
        if (process >= mLastProcess) {
            mLastProcess = process
            view?.findViewById<ProgressBar>(R.id.pg_dialog_full_screen_progress)?.apply {
                progress = process
            }
            // Passing true moves the bar but leaves the percentage label unchanged.
            if (!isNotUpdateText) {
                view?.findViewById<TextView>(R.id.tv_dialog_full_screen_progress)?.apply {
                    text = "$process%"
                }
            }
        }
    }

    fun setText(@StringRes textRes:Int){
        // The view is null before onCreateView and after the view is destroyed, so the call is
        // then a silent no-op.
        view?.findViewById<TextView>(R.id.tv_dialog_full_screen_tips)?.apply {
            text = getS(textRes)
        }
    }
    fun setText(text:String){
        view?.findViewById<TextView>(R.id.tv_dialog_full_screen_tips)?.apply {
            this.text = text
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    override fun onResume() {
        super.onResume()
        SensorsDataAutoTrackHelper.trackFragmentResume(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }

}
