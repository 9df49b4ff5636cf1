/*
 * Holds one row's root view and adds no view lookups of its own.
 */
package com.jalvetec.video.mine.vh

import android.view.View

import com.jalvetec.laihuabase.base.BaseViewHolder

class PayHistoryViewHolder(itemView: View) : BaseViewHolder(itemView){
}
