/*
 * Wraps a draft item view, adding no fields beyond BaseViewHolder.
 */
package com.jalvetec.video.illustrate.adapter.vh

import android.view.View

import com.jalvetec.laihuabase.base.BaseViewHolder

class IllustrateDraftViewHolder(itemView: View) : BaseViewHolder(itemView) {

}
