/*
 * Holds the four views of one VIP row, each found once through findView when the holder is built,
 * so binding code reads these fields instead of searching the row again.
 */
package com.jalvetec.video.vip.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

/**
 * @Description ViewHolder
 *
 */
class VipViewHolder(itemView: View): BaseViewHolder(itemView) {

    val tvVipTypeName: TextView = findView(R.id.tvVipTypeName)
    val tvVipTypeDes: TextView = findView(R.id.tvVipTypeDes)
    val ivVipAct: ImageView = findView(R.id.ivVipAct)
    val clVipActCountDown: ConstraintLayout = findView(R.id.clVipActCountDown)
}
