/*
 * Shows an image advert as a dialog. The image URL is read from the "url" argument and loaded
 * centre-cropped with rounded corners. Tapping the image runs the callback stored by callback(),
 * tapping the close view dismisses the dialog, and every click is passed to the analytics tracker.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.os.Bundle
import android.view.View
import com.android.laihuabase.R
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.laihuabase.utils.loadImage
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.dialog_ad.*

class AdDialog : BaseDialogFragment(), View.OnClickListener {
    var imageClick: (() -> Unit)? = null
    override fun getResId() = R.layout.dialog_ad

    // Returns this so it can be chained after getDialogInstance.
    fun callback(img: () -> Unit = {}): AdDialog {
        imageClick = img
        return this
    }

    override fun init(savedInstanceState: Bundle?) {
        // The arguments must be set before init runs, as getDialogInstance does; without them this
        // throws.
        val url: String? = arguments!!.getString("url")
        iv_ad_dialog_img.round(10F, 0, 0F, 0)
        iv_ad_dialog_img.setOnClickListener(this)
        iv_ad_dialog_close.setOnClickListener(this)
        loadImage(url, iv_ad_dialog_img, isCenterCrop = true)
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.iv_ad_dialog_close -> this.dismissAllowingStateLoss()
                // Tapping the image does not dismiss the dialog; only the close view does.
                R.id.iv_ad_dialog_img -> imageClick?.invoke()
                else -> {}
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {}
}
