/*
 * Bottom sheet of actions for one creation item, built from the dialog_creation_operate layout at
 * wrap-content height. Tapping subtitle, upload or delete calls the caller's callback with the
 * stored position and that action's code, then closes the sheet, while cancel closes it with no
 * callback. initView looks up the option views and wires their clicks. The upload option and its
 * deadline view are shown only when isLocation is true.
 */
package com.jalvetec.video.creation.video

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.dialog.Base2BottomDialog
import com.jalvetec.video.R

class CreationOperateDialog(context: Context, private val position:Int, private val isLocation:Boolean, private val onOperateClickListener: (Int, Int) -> Unit) : Base2BottomDialog(context) {

    override fun getResId(): Int {
        return R.layout.dialog_creation_operate
    }

    override fun initView(contentView: View) {
        val tvSubtitle = contentView.findViewById<TextView>(R.id.tvSubtitle)
        val tvUpload = contentView.findViewById<TextView>(R.id.tvUpload)
        val vBackupDeadline = contentView.findViewById<View>(R.id.vBackupDeadline)
        val tvDelete = contentView.findViewById<TextView>(R.id.tvDelete)
        val tvCancel = contentView.findViewById<TextView>(R.id.tvCancel)
        // Posted to the current thread's looper, so these visibility changes run after initView
        // returns rather than immediately.
        Handler().post {
            tvUpload.setVisible(isLocation)
            vBackupDeadline.setVisible(isLocation)
        }
        tvSubtitle.setOnClickListener {
            onOperateClickListener.invoke(position, VOICE_X_SUBTITLE)
            dismiss()
        }
        tvUpload.setOnClickListener {
            onOperateClickListener.invoke(position, UPLOAD)
            dismiss()
        }
        tvDelete.setOnClickListener {
            onOperateClickListener.invoke(position, DELETE)
            dismiss()
        }
        tvCancel.setOnClickListener {
            dismiss()
        }
    }

    override fun getHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }


    /**
     * Codes sent as the callback's second argument; this dialog only ever sends VOICE_X_SUBTITLE,
     * UPLOAD and DELETE.
     */
    companion object{
        const val DELETE = 5
        const val EDIT = 6
        const val COPY = 7
        const val MODIFY_TITLE = 8
        const val VOICE_X_SUBTITLE = 9
        const val UPLOAD = 4
    }
}
