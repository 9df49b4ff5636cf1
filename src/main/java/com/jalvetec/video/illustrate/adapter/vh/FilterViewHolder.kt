/*
 * Holds a filter item's image and selection-marker views, looked up once when the holder is
 * constructed.
 */
package com.jalvetec.video.illustrate.adapter.vh

import android.view.View
import android.widget.ImageView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class FilterViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val ivFilter: ImageView = findView(R.id.ivFilter)
    val vSelected: View = findView(R.id.vSelected)
}
