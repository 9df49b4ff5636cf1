/*
 * Shows a rating prompt offering rate, feedback or later. Callers set the actions through callback
 * before showing it. Each tap runs its action if one was set, dismisses with state loss allowed,
 * then reports the view to the analytics helper. The back key dismisses without running any
 * action.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.android.laihuabase.R
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class ScoreDialog : BaseDialogFragment() , View.OnClickListener{

    /**
     * These stay uninitialized until callback runs; onClick checks isInitialized, so an unset
     * action is skipped rather than throwing.
     */
    lateinit var scoreCallback: () -> Unit
    lateinit var feedbackCallback :  () -> Unit
    lateinit var laterCallback :  () -> Unit

    override fun getResId() = R.layout.dialog_get_score

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tv_get_score_feedbak).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_get_score_later).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_get_score_ok).setOnClickListener(this)

        // The time is stored in milliseconds each time init runs, which records when the dialog
        // was last shown.
        SPUtils.putLong("score_dialog_last_show_time", System.currentTimeMillis())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_get_score_feedbak -> { /*我要反馈*/
                if (this::feedbackCallback.isInitialized) {
                    feedbackCallback.invoke()
                }
                dismissAllowingStateLoss()
            }
            R.id.tv_get_score_later -> { /*取消-下次再说*/
                if (this::laterCallback.isInitialized) {
                    laterCallback.invoke()
                }
                dismissAllowingStateLoss()
            }
            R.id.tv_get_score_ok -> { /*去评分*/
                if (this::scoreCallback.isInitialized) {
                    scoreCallback.invoke()
                }
                dismissAllowingStateLoss()
            }
        }
        //神策埋点自动收集埋点
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * Every parameter defaults to an empty lambda, so any call initializes all three actions,
     * including ones the caller leaves out; it returns this so it can be chained before showing.
     */
    fun callback(score : () -> Unit = {}, feedback : () -> Unit = {}, later : () -> Unit = {}): ScoreDialog {
        scoreCallback = score
        feedbackCallback = feedback
        laterCallback = later
        return this
    }

    override fun initFragmentConfig(fragmentConfig: BaseDialogFragment.DialogFragmentConfig) {}

    /**
     * Pressing back dismisses without invoking laterCallback; this throws NullPointerException if
     * no activity is attached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.let {
            return object :Dialog(it,theme){
                override fun onBackPressed() {
                    dismissAllowingStateLoss()
                }
            }
        }?:throw NullPointerException()
    }
}
