/*
 * Holds the clean action text view of one draft resource list row, looked up once when the holder
 * is created.
 */
package com.jalvetec.video.creation.adapter.vh

import android.view.View
import android.widget.TextView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class DraftResourceViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val tvClean: TextView = itemView.findViewById(R.id.tvClean)

}
