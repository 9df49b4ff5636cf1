/*
 * Offers the second pair of choices after a recording as two rounded buttons. Each button sends
 * one of RecordFinishDialog's action codes to selectListener and then hides. The close icon only
 * hides, so the listener is never told about a dismissal and cannot tell it apart from the dialog
 * still being open.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.video.R

import kotlin.math.roundToInt

class RecordFinishStep2Dialog(
    context: Context,
    val url: String,
    private val selectListener: (Int) -> Unit
) : BaseCenterDialog(context) {

    override fun getResId() = R.layout.dialog_illustrate_record_finish_step2

    override fun isBackgroundDimEnabled(): Boolean {
        return false
    }

    override fun getStyleId() = R.style.dialog_style

    override fun initView(contentView: View) {
        contentView.findViewById<View>(R.id.tvVoiceXSubtitle).round(
            22f,
            solidColor = getResColor(R.color.colorThemeLightColor)
        )
        contentView.findViewById<View>(R.id.tvSynCloud).round(
            22f,
            loadColor = getResColor(R.color.colorThemeLightColor),
            borderWidth =1f
        )
        contentView.findViewById<ImageView>(R.id.ivClose)
            .setOnClickListener {
                hide()
            }
        // The filled button and the bordered one below send different codes, 4 and 3. Swapping the
        // constants here would swap what the caller does without any visible change.
        contentView.findViewById<TextView>(R.id.tvVoiceXSubtitle)
            .setOnClickListener {
                selectListener(RecordFinishDialog.RECORD_FINISH_VOICE_X_SUBTITLE)
                hide()
            }
        contentView.findViewById<TextView>(R.id.tvSynCloud)
            .setOnClickListener {
                selectListener(RecordFinishDialog.RECORD_FINISH_SYN_CLOUD)
                hide()
            }
    }

    override fun hideStatusBar() = true

    /**
     * Same sizing as RecordFinishDialog. At density 2, this gives 720 by 526 px.
     */
    override fun getDialogWidth() = Utils.getApplication().resources.displayMetrics.density.times(360).roundToInt()
    override fun getDialogHeight(): Int {
        return Utils.getApplication().resources.displayMetrics.density.times(263).roundToInt()
    }
}
