/*
 * Caches a template item's selection marker and its free-limit and VIP labels at construction; the
 * fields are non-null, so a missing id throws there.
 */
package com.jalvetec.video.illustrate.adapter.vh

import android.view.View
import android.widget.TextView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class IllustrateTemplateViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val vSelected: View = itemView.findViewById(R.id.vSelected)
    val tvFreeLimit: TextView = itemView.findViewById(R.id.tvFreeLimit)
    val tvVip: TextView = itemView.findViewById(R.id.tvVip)
}
