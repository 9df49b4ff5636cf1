/*
 * Binds the tips row on the home screen, a horizontal list of strings shown through
 * HomeUseSkillAdapter. The adapter and layout manager are attached once in init, and setData later
 * replaces the adapter's contents.
 */
package com.jalvetec.video.home.vh

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R
import com.jalvetec.video.home.adapter.HomeUseSkillAdapter

class HomeUseSkillViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val tvTitle: TextView = findView(R.id.tvTitle)
    val rcvUseSkill: RecyclerView = findView(R.id.rcvUseSkill)
    private val mAdapter: HomeUseSkillAdapter = HomeUseSkillAdapter(itemView.context)
    init {
        rcvUseSkill.apply {
            layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            adapter = mAdapter
        }
    }

    /**
     * Clears, refills and fully notifies, so an empty list leaves the row with no items.
     */
    fun setData(data: List<String>){
        mAdapter.apply {
            clearData()
            addData(data)
            notifyDataSetChanged()
        }
    }
}
