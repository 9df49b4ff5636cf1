/*
 * Exposes the row's root view as a public property for binding code.
 */
package com.jalvetec.video.mine.vh

import android.view.View

import com.jalvetec.laihuabase.base.BaseViewHolder

class MsgViewHolder(itemView:View): BaseViewHolder(itemView) {

    val itemView = itemView
}
