/*
 * Centered tips dialog built from the cloud draft tips layout. The base dialog asks it for the
 * layout, the style and the padding, and calls initView to wire up the content. Its confirm button
 * is drawn with round(22f) in the theme color, and a click only hides the dialog and reports that
 * click to Sensors analytics.
 */
package com.jalvetec.video.creation.dialog

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.TextView

import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CloudDraftTipsDialog(context: Context) : BaseCenterDialog(context) {
    override fun getResId(): Int = R.layout.dialog_cloud_draft_tips
    override fun getStyleId(): Int = R.style.dialog_style

    override fun initView(contentView: View) {
        contentView.findViewById<TextView>(R.id.tvConfirm).apply {
            round(22f, getResColor(R.color.colorThemeColor))
            setOnClickListener {
                hide()
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }
    }

    /**
     * Insets the content by 38dp on the left and right only, converted to pixels by dip2px; the
     * top and bottom insets stay 0.
     */
    override fun getPadding(): Rect {
        return Rect(dip2px(38F), 0, dip2px(38F), 0)
    }
}
