/*
 * Lets the user pick an output resolution from three radio buttons and reports it as a 16:9 Size.
 * The height comes from the checked button and the width is derived from it, so the listener only
 * receives one of three sizes. Cancel hides without calling the listener.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.util.Size
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton

import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.video.R

import kotlin.math.roundToInt

class ResolutionSelectDialog(
    context: Context,
    private val selectListener: (Size) -> Unit
) : BaseCenterDialog(context) {

    override fun getResId() = R.layout.dialog_illustrate_resolution_select

    override fun getStyleId() = R.style.dialog_style

    override fun initView(contentView: View) {
        contentView.findViewById<TextView>(R.id.tvCancel)
            .round(22f, loadColor = getResColor(R.color.colorThemeColor), borderWidth = 1f)
        contentView.findViewById<TextView>(R.id.tvConfirm)
            .round(22f, solidColor = getResColor(R.color.colorThemeColor))
        contentView.findViewById<TextView>(R.id.tvCancel)
            .setOnClickListener {
                hide()
            }
        contentView.findViewById<TextView>(R.id.tvConfirm)
            .setOnClickListener {
                // The buttons are read when confirm is tapped, and the first checked one in this
                // order wins. The width is the height times 16/9, truncated: 480 gives 853.33,
                // which becomes 853. 720 gives 1280 and 1080 gives 1920. If no button is checked,
                // the 720 size is used.
                val size = when {
                    contentView.findViewById<AppCompatRadioButton>(R.id.rbt480).isChecked -> {
                        Size((480 * (16 / 9f)).toInt(), 480)
                    }
                    contentView.findViewById<AppCompatRadioButton>(R.id.rbt720).isChecked -> {
                        Size((720 * (16 / 9f)).toInt(), 720)
                    }
                    contentView.findViewById<AppCompatRadioButton>(R.id.rbt1080).isChecked -> {
                        Size((1080 * (16 / 9f)).toInt(), 1080)
                    }
                    else -> {
                        Size((720 * (16 / 9f)).toInt(), 720)
                    }
                }
                // the width is rounded up to an even number
                selectListener(
                    Size(
                        if (size.width % 2 == 0) size.width else size.width.plus(1),
                        size.height
                    )
                )
                hide()
            }
    }

    override fun hideStatusBar() = true

    /**
     * Only the width is set here, at 306 dp, for example 918 px at density 3. No height override
     * is given in this class.
     */
    override fun getDialogWidth() =
        Utils.getApplication().resources.displayMetrics.density.times(306).roundToInt()
}
