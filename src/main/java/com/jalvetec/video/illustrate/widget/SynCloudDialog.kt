/*
 * Asks for confirmation with one checkbox and passes its state to selectListener. The checkbox is
 * read only when confirm is tapped, so toggling it has no effect until then. The tvDelete button
 * only hides without calling the listener, so the caller can tell a cancel from a confirm with the
 * box unchecked.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.video.R

import kotlin.math.roundToInt

class SynCloudDialog(
    context: Context,
    private val selectListener: (Boolean) -> Unit
) : BaseCenterDialog(context) {

    override fun getResId() = R.layout.dialog_syn_cloud

    override fun isBackgroundDimEnabled(): Boolean {
        return false
    }

    override fun getStyleId() = R.style.dialog_style

    override fun initView(contentView: View) {
        contentView.findViewById<View>(R.id.tvDelete).round(
            22f,
            loadColor = getResColor(R.color.colorThemeColor),
            borderWidth = 1f
        )
        contentView.findViewById<View>(R.id.tvConfirm).round(
            22f,
            solidColor = getResColor(R.color.colorThemeColor)
        )
        contentView.findViewById<TextView>(R.id.tvDelete)
            .setOnClickListener {
                hide()
            }
        contentView.findViewById<TextView>(R.id.tvConfirm)
            .setOnClickListener {
                // Passes true only if the box is checked at the moment of the tap.
                selectListener(contentView.findViewById<AppCompatCheckBox>(R.id.cb).isChecked)
                hide()
            }
    }

    override fun hideStatusBar() = true

    /**
     * 360 dp wide, for example 1080 px at density 3.
     */
    override fun getDialogWidth() = Utils.getApplication().resources.displayMetrics.density.times(360).roundToInt()
}
