/*
 * Wraps an item view for draft rows, adding nothing to BaseViewHolder.
 */
package com.jalvetec.video.creation.vh

import android.view.View

import com.jalvetec.laihuabase.base.BaseViewHolder

class DraftViewHolder(itemView: View) : BaseViewHolder(itemView) {
}
