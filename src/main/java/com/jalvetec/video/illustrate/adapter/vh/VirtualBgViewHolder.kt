/*
 * Caches every view a virtual-background item uses: the image, selection marker, upload icon and
 * label, delete icon and VIP badge, all looked up through findView at construction.
 */
package com.jalvetec.video.illustrate.adapter.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class VirtualBgViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val iv: ImageView = findView(R.id.ivImage)
    val vSelected: View = findView(R.id.vSelected)
    val ivUploadImg: ImageView = findView(R.id.ivUploadImg)
    val tvUploadImg: TextView = findView(R.id.tvUploadImg)
    val ivDelete: ImageView = findView(R.id.ivDelete)
    val ivVirtualBgVip: ImageView = findView(R.id.ivVirtualBgVip)
}
