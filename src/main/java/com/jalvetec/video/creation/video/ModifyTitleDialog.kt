/*
 * A centred text-input dialog that BaseCenterDialog builds from the layout, style and width
 * supplied here. initView wires the field and both buttons. Only the confirm listener can call
 * onModify, and only once the trimmed text has been checked.
 */
package com.jalvetec.video.creation.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.video.R

import kotlin.math.roundToInt

/**
 * Renames a work ([isDraft] false) or a draft. The field starts with [title]; confirming a
 * non-blank name that differs from it hands the trimmed name to [onModify]. A blank name is
 * refused with a toast; an unchanged one just closes the dialog.
 */
class ModifyTitleDialog(
    context: Context,
    private val title: String?,
    private val isDraft: Boolean = false,
    private val onModify: (String) -> Unit
) : BaseCenterDialog(context) {

    override fun getResId() = R.layout.dialog_text_input

    override fun getStyleId() = R.style.dialog_show_soft_input

    override fun initView(contentView: View) {
        val et = contentView.findViewById<EditText>(R.id.et)
        et.filters = arrayOf(InputFilter.LengthFilter(MAX_LENGTH))
        et.hint = if (isDraft) "请输入草稿名称" else "请输入作品标题"
        // Filling the field is posted to the main looper, so it runs after initView returns. The
        // title is cut to MAX_LENGTH first so that setSelection stays inside the text: a
        // 40-character title shows its first 30 characters with the cursor at 30.
        Handler(Looper.getMainLooper()).post {
            title?.let {
                val text = if (it.length > MAX_LENGTH) it.substring(0, MAX_LENGTH) else it
                et.setText(text)
                et.setSelection(text.length)
            }
        }
        val cancel = contentView.findViewById<TextView>(R.id.tvDelete)
        cancel.text = "取消"
        cancel.setOnClickListener { hide() }
        val confirm = contentView.findViewById<TextView>(R.id.tvConfirm)
        confirm.text = "确定"
        confirm.setOnClickListener {
            val newTitle = et.text.toString().trim()
            when {
                newTitle.isEmpty() -> ToastUtils.show(if (isDraft) "草稿名称不能为空" else "标题不能为空")
                // The check compares against the original, untrimmed title. A title with outer
                // spaces, or one that was cut to 30 characters, differs after trimming, so
                // confirming it unedited still calls onModify.
                newTitle == title -> hide()
                else -> {
                    onModify(newTitle)
                    hide()
                }
            }
        }
    }

    /**
     * 306 dp in pixels: at density 2.75 this is 841.5, which rounds to 842.
     */
    override fun getDialogWidth() = Utils.getApplication().resources.displayMetrics.density.times(306).roundToInt()

    companion object {
        // Caps typing through the LengthFilter and also cuts the initial title.
        const val MAX_LENGTH = 30
    }
}
