/*
 * Holds one showcase cell, whose only looked-up view is the background image, for the adapter to
 * bind.
 */
package com.jalvetec.video.home.vh

import android.view.View
import android.widget.ImageView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class WonderfulCaseViewHolder(itemView: View):BaseViewHolder(itemView){
      val ivBg: ImageView = findView(R.id.ivBg)
}
