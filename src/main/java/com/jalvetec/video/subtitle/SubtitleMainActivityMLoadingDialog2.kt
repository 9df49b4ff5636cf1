/*
 * Builds the loading dialog shown while the recording is recognised, and is invoked lazily for
 * mLoadingDialog. Its title and text come from string resources. Only opration_btn reacts: it
 * hides the dialog, cancels the presenter's upload and finishes the activity. Clicks on any other
 * view of the dialog are ignored.
 */
package com.jalvetec.video.subtitle

import android.view.View
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.dialog.CommonRingLoadDialog
import com.jalvetec.video.R

internal  class SubtitleMainActivityMLoadingDialog2(private val activity: SubtitleMainActivity): Function0<CommonRingLoadDialog> {
    override fun invoke(): CommonRingLoadDialog {
        return CommonRingLoadDialog(activity)
            .setTitle(getS(R.string.laihuabase_module_ring_dialog_title))
            .setContentText(getS(R.string.record_to_text_module_content_text))
            .setCancelBle(false)
            .setCommonClickListener(object : CommonRingLoadDialog.CommonClickListener {
                override fun click(dialog: CommonRingLoadDialog, v: View) {
                    if (v.id == R.id.opration_btn) {
                        dialog.hide()
                        activity.mPresenter.cancelUplpad()
                        activity.finish()
                    }
                }
            })
    }
}
