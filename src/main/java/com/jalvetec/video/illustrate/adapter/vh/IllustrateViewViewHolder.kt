/*
 * Caches an item's thumbnail, index label and selection-marker views once, when the holder is
 * constructed.
 */
package com.jalvetec.video.illustrate.adapter.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class IllustrateViewViewHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * These fields keep findViewById's platform type, so a missing id gives null that surfaces
     * only when used.
     */
    val ivThumb = itemView.findViewById<ImageView>(R.id.ivThumb)
    val tvIndex = itemView.findViewById<TextView>(R.id.tvIndex)
    val vSelect = itemView.findViewById<View>(R.id.vSelect)
}
