/*
 * Shows system messages as rows of content text and a formatted creation time.
 */
package com.jalvetec.video.mine.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalvetec.business.data.SysMsgData
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.video.R
import com.jalvetec.video.mine.vh.MsgViewHolder

class MsgAdapter(val context: Context) :BaseVMAdapter<SysMsgData,MsgViewHolder>(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MsgViewHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.item_msg, parent, false)
        return MsgViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: MsgViewHolder, position: Int) {
        // The right side still reads the adapter's data list, since the local of the same name is
        // not in scope yet.
        val data = data[position]
        // createTime is scaled by 1000 before formatting, so 1,500 is passed on as 1,500,000.
        holder.setText(R.id.tvMsgContent, data.getValidContent())
                .setText(R.id.tvMsgTime, DateTools.formatTimeDefault(data.createTime * 1000))
    }

}
