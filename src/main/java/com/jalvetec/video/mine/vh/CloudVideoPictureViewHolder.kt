/*
 * Caches the views of one cloud video or picture cell: cover, duration text, a masking view with
 * its icon, a selection mark and ivGifTag. Each view is found once at construction.
 */
package com.jalvetec.video.mine.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class CloudVideoPictureViewHolder(itemView: View) : BaseViewHolder(itemView) {

    val ivCover = findView<ImageView>(R.id.ivCover)
    val tvDuration = findView<TextView>(R.id.tvDuration)
    val vMasking = findView<View>(R.id.vMasking)
    val ivMasking = findView<ImageView>(R.id.ivMasking)
    val ivSelect = findView<ImageView>(R.id.ivSelect)
    val ivGifTag = findView<ImageView>(R.id.ivGifTag)
}
