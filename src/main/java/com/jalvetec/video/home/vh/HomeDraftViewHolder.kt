/*
 * Holds the image and title views of one draft cell, looked up once by id for the adapter to bind.
 */
package com.jalvetec.video.home.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class HomeDraftViewHolder(itemView: View):BaseViewHolder(itemView){
      val iv: ImageView = findView(R.id.iv)
      val tvTitle: TextView = findView(R.id.tvTitle)
  }
