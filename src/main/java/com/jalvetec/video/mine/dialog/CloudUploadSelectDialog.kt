/*
 * A bottom dialog that offers four media types to upload. Tapping one passes an integer code to
 * the caller's callback and then closes the dialog. initView sets up the click listeners on the
 * content view, and getResId and getHeight supply the layout and the height to the base dialog.
 */
package com.jalvetec.video.mine.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.jalvetec.laihuabase.dialog.Base2BottomDialog
import com.jalvetec.video.R

class CloudUploadSelectDialog(context: Context, private val onSelectListener:(type: Int) -> Unit) : Base2BottomDialog(context) {
    override fun initView(contentView: View) {
        // Codes passed out are picture 2, video 3, record 1 and music 0. The callback runs before
        // dismiss in every listener.
        contentView.findViewById<ImageView>(R.id.ivPicture).setOnClickListener {
            onSelectListener(2)
            dismiss()
        }
        contentView.findViewById<ImageView>(R.id.ivVideo).setOnClickListener {
            onSelectListener(3)
            dismiss()
        }
        contentView.findViewById<ImageView>(R.id.ivRecord).setOnClickListener {
            onSelectListener(1)
            dismiss()
        }
        contentView.findViewById<ImageView>(R.id.ivMusic).setOnClickListener {
            onSelectListener(0)
            dismiss()
        }
    }

    override fun getHeight(): Int {
        return 150
    }

    override fun getResId(): Int {
        return R.layout.dialog_upload_media_type
    }
}
