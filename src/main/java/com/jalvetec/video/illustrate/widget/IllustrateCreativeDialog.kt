/*
 * Shows a bottom dialog with three entry options: start an empty creation, import a PPT, or import
 * an animation draft. The class supplies the layout id, a wrap-content height and the click wiring
 * to Base2BottomDialog. Each option logs an analytics event labelled with its entry type, passes
 * its OPERATION_TYPE code to selectListener, and then hides the dialog.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.jalvetec.laihuabase.dialog.Base2BottomDialog
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class IllustrateCreativeDialog(
    context: Context,
    private val selectListener: (Int) -> Unit
) : Base2BottomDialog(context) {

    override fun getResId(): Int = R.layout.dialog_illustrate_creative_select

    override fun getHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * Codes passed to selectListener: 1 for an empty creation, 2 for a PPT import, 3 for an
     * animation draft import.
     */
    companion object {
        const val OPERATION_TYPE_CREATIVE_EMPTY = 1
        const val OPERATION_TYPE_EXPORT_PPT = 2
        const val OPERATION_TYPE_EXPORT_ANIM_DRAFT = 3
    }

    override fun initView(contentView: View) {
        contentView.findViewById<ImageView>(R.id.ivCreative).setOnClickListener {
            StatisHelper.trackEvent("entry_soomvideo_click", "soomvideo_entry_type", "新建空白")
            // The listener runs before hide(), so it is called while the dialog is still on
            // screen.
            selectListener(OPERATION_TYPE_CREATIVE_EMPTY)
            hide()
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }

        contentView.findViewById<View>(R.id.vExportPPT).setOnClickListener {
            StatisHelper.trackEvent("entry_soomvideo_click", "soomvideo_entry_type", "导入PPT")
            selectListener(OPERATION_TYPE_EXPORT_PPT)
            hide()
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }

        contentView.findViewById<View>(R.id.vExportAnimDraft).setOnClickListener {
            StatisHelper.trackEvent("entry_soomvideo_click", "soomvideo_entry_type", "导入动画草稿")
            selectListener(OPERATION_TYPE_EXPORT_ANIM_DRAFT)
            hide()
            // Every option follows the same order: analytics event, listener, hide, then Sensors
            // click tracking.
            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
    }
}
