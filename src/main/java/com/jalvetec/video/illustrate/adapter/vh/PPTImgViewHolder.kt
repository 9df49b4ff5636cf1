/*
 * Holds an image item's ImageView and AppCompatCheckBox, looked up through BaseViewHolder's
 * findView once when the holder is built.
 */
package com.jalvetec.video.illustrate.adapter.vh

import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatCheckBox

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class PPTImgViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val iv: ImageView = findView(R.id.ivImage)
    val cb: AppCompatCheckBox = findView(R.id.cb)
}
