/*
 * Bottom-sheet menu of actions for a single draft. Each entry reports the row position and one of
 * the codes UPLOAD to MODIFY_TITLE through onOperateClickListener, then dismisses the sheet.
 * Cancel only dismisses. Entries that do not apply to the draft's source are hidden after the view
 * is built.
 */
package com.jalvetec.video.creation.draft

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvetec.laihuabase.dialog.Base2BottomDialog
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger

/**
 * position is passed back unchanged so the caller knows which row the action was for; draftFrom
 * chooses which entries are hidden.
 */
class DraftOperateDialog(context : Context,
                         private val position : Int, private val draftFrom :Int, private val onOperateClickListener: (Int,Int) -> Unit) : Base2BottomDialog(context){
    companion object{
        /**
         * Codes 4 to 8 are matched by the caller's when block, so each must stay distinct.
         */
        const val UPLOAD = 4
        const val DELETE = 5
        const val EDIT = 6
        const val COPY=7
        const val MODIFY_TITLE = 8
    }
    override fun getResId(): Int {
        return R.layout.dialog_draft_operate
    }

    override fun getHeight(): Int {
        // Wrapping the content lets the sheet shrink when entries are set to GONE.
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun initView(contentView: View) {
        val tvUpload = contentView.findViewById<TextView>(R.id.tvUpload)
        val vBackupDeadline = contentView.findViewById<View>(R.id.vBackupDeadline)
        val tvEdit = contentView.findViewById<TextView>(R.id.tvEditDraft)
        val tvModify = contentView.findViewById<TextView>(R.id.tvModifyTitle)
        val tvCopy = contentView.findViewById<TextView>(R.id.tvCopy)
        val vCopyDeadline = contentView.findViewById<View>(R.id.vCopyDeadline)
        val tvDelete = contentView.findViewById<TextView>(R.id.tvDelete)
        val tvCancel = contentView.findViewById<TextView>(R.id.tvCancel)

        tvUpload.setOnClickListener {
            // The callback runs before dismiss(), so the caller can open another dialog from it,
            // as the rename entry does.
            onOperateClickListener(position, UPLOAD)
            dismiss()
        }
        tvEdit.setOnClickListener {
            onOperateClickListener(position, EDIT)
            dismiss()
        }
        tvModify.setOnClickListener {
            onOperateClickListener(position, MODIFY_TITLE)
            dismiss()
        }
        tvCopy.setOnClickListener {
            onOperateClickListener(position, COPY)
            dismiss()
        }

        tvDelete.setOnClickListener {
            onOperateClickListener(position, DELETE)
            dismiss()
        }

        tvCancel.setOnClickListener { dismiss() }
        // Hide the upload (and for source 1 also the copy) entry depending on where the draft comes from
        Handler().post {
            JalvetecLogger.d("DraftOperateDialog","draftFrom = $draftFrom")
            when(draftFrom){
                2->  {
                    tvUpload.visibility = View.GONE
                    vBackupDeadline.visibility = View.GONE
                }
                1->{
                    tvUpload.visibility = View.GONE
                    vBackupDeadline.visibility = View.GONE
                    tvCopy.visibility = View.GONE
                    vCopyDeadline.visibility = View.GONE

                }
                13->{
                    tvUpload.visibility = View.GONE
                    vBackupDeadline.visibility = View.GONE
                }
            }
        }
    }
}
