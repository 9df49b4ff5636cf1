/*
 * Shows a list of strings one per row, putting each string into the row's tvTitle view; rows get
 * no click handling, and the row at a position reads getData() at that same index.
 */
package com.jalvetec.video.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.video.R
import com.jalvetec.video.home.vh.UseSkillViewHolder

class HomeUseSkillAdapter(val context: Context) : BaseVMAdapter<String, UseSkillViewHolder>(context) {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UseSkillViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_use_skill, parent, false)
        return UseSkillViewHolder(view)
    }

    override fun onBindViewHolder(holder: UseSkillViewHolder, position: Int) {
        val data = getData()
        holder.setText(R.id.tvTitle, data[position])
    }
}
