/*
 * Edits a string in a dialog prefilled from text and returns the result through selectListener
 * when confirm is tapped. Cancel (tvDelete) only hides, so the caller hears nothing on a
 * dismissal. This dialog uses its own style rather than dialog_style.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.video.R

import kotlin.math.roundToInt

class TextInputDialog(
    context: Context,
    val text: String?,
    private val selectListener: (String) -> Unit
) : BaseCenterDialog(context) {

    override fun getResId() = R.layout.dialog_text_input

    override fun getStyleId()= R.style.dialog_show_soft_input

    override fun initView(contentView: View) {
        val et = contentView.findViewById<EditText>(R.id.et)
        contentView.findViewById<View>(R.id.tvDelete).round(
            22f,
            loadColor = getResColor(R.color.colorThemeColor),
            borderWidth = 1f
        )
        contentView.findViewById<View>(R.id.tvConfirm).round(
            22f,
            solidColor = getResColor(R.color.colorThemeColor)
        )
        // The prefill runs in a later message on the current looper, after initView returns. A
        // null text leaves the field empty. setSelection(length) puts the cursor after the last
        // character, for example at 5 for "hello".
        Handler().post {
            text?.apply {
                et.setText(this)
                et.setSelection(length)
            }
        }
        contentView.findViewById<TextView>(R.id.tvDelete)
            .setOnClickListener {
                hide()
            }
        contentView.findViewById<TextView>(R.id.tvConfirm)
            .setOnClickListener {
                // Sends whatever the field holds, including an empty string, so the listener must
                // handle "".
                selectListener(et!!.text.toString())
                hide()
            }
    }

    override fun getDialogWidth() = Utils.getApplication().resources.displayMetrics.density.times(306).roundToInt()
}
