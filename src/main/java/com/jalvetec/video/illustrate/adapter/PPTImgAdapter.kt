/*
 * Lists slide images with checkboxes and reports how many are checked after each change. The
 * checked state lives in each PPTImageBean.isChecked: a checkbox click writes it back using the
 * position tagged during binding, and getSelectedData collects the urls of checked items.
 */
package com.jalvetec.video.illustrate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.utils.loadCommonCenterCropImg
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.vh.PPTImgViewHolder
import com.jalvetec.video.illustrate.bean.PPTImageBean

class PPTImgAdapter(private val context: Context, private val selectedNumberListener: (Int) -> Unit)
    : BaseVMAdapter<PPTImageBean, PPTImgViewHolder>(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PPTImgViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_ppt_img, parent, false)
        return PPTImgViewHolder(itemView).apply {
            // The listener is attached once per holder, so it reads the row index from the tag
            // that every bind updates.
            cb.setOnClickListener {
                val currentPosition = itemView.tag as Int
                data[currentPosition].isChecked = cb.isChecked
                // Rebinding the row keeps the checkbox in step with the stored flag.
                notifyItemChanged(currentPosition)
                selectedNumber()
            }
        }
    }

    override fun onBindViewHolder(holder: PPTImgViewHolder, position: Int) {
        holder.itemView.tag = position
        val pptImageBean = data[position]
        loadCommonCenterCropImg(context, pptImageBean.url, holder.iv)
        holder.cb.isChecked = pptImageBean.isChecked
    }

    /**
     * Counts checked items and reports the count; with selectedAll true it skips counting and
     * reports data.size, e.g. 12 for 12 images.
     */
    private fun selectedNumber(selectedAll: Boolean = false) {
        if (!selectedAll) {
            var selectedNumber = 0
            data.forEach {
                if (it.isChecked) {
                    selectedNumber++
                }
            }
            selectedNumberListener.invoke(selectedNumber)
        } else {
            selectedNumberListener.invoke(data.size)
        }
    }

    fun selectAll() {
        data.forEach {
            it.isChecked = true
        }
        // The full rebind refreshes every checkbox before the full count is reported.
        notifyDataSetChanged()
        selectedNumber(true)
    }

    /**
     * Returns urls of checked items in list order, or an empty list when none is checked.
     */
    fun getSelectedData(): ArrayList<String> {
        val list = ArrayList<String>()
        data.forEach {
            if (it.isChecked) {
                list.add(it.url)
            }
        }
        return list
    }

}
