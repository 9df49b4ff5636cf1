/*
 * Binds the showcase section on the home screen: a two-column staggered grid of TemplateData items
 * rendered by WonderfulCaseAdapter. It is set up once in init, and its list is replaced by
 * setData.
 */
package com.jalvetec.video.home.vh

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.jalvetec.business.data.TemplateData
import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R
import com.jalvetec.video.home.adapter.WonderfulCaseAdapter

class HomeWonderfulCaseViewHolder(itemView: View):BaseViewHolder(itemView){
    val tvTitle: TextView = findView(R.id.tvTitle)
    val rcvCase:RecyclerView = findView(R.id.rcvCase)
    private val mAdapter = WonderfulCaseAdapter(itemView.context)
    init {
        rcvCase.apply {
            // Staggered layout lets cells of different heights pack into two vertical columns.
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            adapter = mAdapter
        }
    }
    /**
     * Replaces the whole list and redraws every cell; an empty list empties the grid.
     */
    fun setData(data: List<TemplateData>){
        mAdapter.apply {
            clearData()
            addData(data)
            notifyDataSetChanged()
        }
    }
}
