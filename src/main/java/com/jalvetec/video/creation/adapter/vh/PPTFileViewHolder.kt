/*
 * Caches the views of one file list row, resolved once through the base holder's findView when the
 * holder is built. These are the thumbnail image, the translate label, the time, source and size
 * texts, and two plain views. An adapter can then fill each row without searching the layout
 * again.
 */
package com.jalvetec.video.creation.adapter.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class PPTFileViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val iv: ImageView = findView(R.id.iv)
    val tvTranslate: TextView = findView(R.id.tvTranslate)
    val vUseless: View = findView(R.id.vUseless)
    val deadLine: View = findView(R.id.deadLine)
    val tvTime: TextView = findView(R.id.tvTime)
    val tvFrom: TextView = findView(R.id.tvFrom)
    val tvSize: TextView = findView(R.id.tvSize)
}
