/*
 * Shows watermark choices using the virtual background item layout and keeps a single selection in
 * each WatermarkBean's isSelected flag. Clicking an unselected item moves the selection to it,
 * unless it is an add item, and reports the bean through onSelectedListener. setWatermarkUrl puts
 * a new watermark at the front of the list. getSelectedUrl reads the selection back by url, and
 * setSelectedUrl restores it.
 */
package com.jalvetec.video.illustrate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.vh.VirtualBgViewHolder
import com.jalvetec.video.illustrate.bean.WatermarkBean

//水印适配器
class WatermarkAdapter(val context: Context, private val onSelectedListener: (WatermarkBean) -> Unit) :
    BaseVMAdapter<WatermarkBean, VirtualBgViewHolder>(context) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): VirtualBgViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_virtual_bg, parent, false)
        val holder = VirtualBgViewHolder(view)
        holder.itemView.setOnClickListener {
            // Uses the position that onBindViewHolder stored in the tag, so the click always
            // refers to the currently bound item.
            val index = holder.itemView.tag as Int
            val data = data[index]
            //处于已选中状态时不再触发点击回调
            if (data.isSelected) return@setOnClickListener
            if (!data.isAdd) {
                // Unlike the virtual background adapter, this clears every selected item rather
                // than stopping at the first.
                this@WatermarkAdapter.data.forEachIndexed { i, bean ->
                    if (bean.isSelected) {
                        bean.isSelected = false
                        notifyItemChanged(i)
                    }
                }
                data.isSelected = true
                notifyItemChanged(index)
            }
            // Add items reach this point unchanged, so the listener is told about them without any
            // selection moving.
            onSelectedListener.invoke(data)
        }
        return holder
    }

    override fun onBindViewHolder(holder: VirtualBgViewHolder, position: Int) {
        holder.itemView.tag = position
        val data = data[position]
        loadRoundImgCenterCrop(context, data.url, holder.iv, 4f, 0, 0, data.url.isLocalPath())
        holder.ivUploadImg.setVisible(data.isAdd)
        holder.tvUploadImg.setVisible(data.isAdd)
        holder.tvUploadImg.text = "上传"
        // The delete icon is always hidden, because this adapter offers no way to remove a
        // watermark.
        holder.ivDelete.setVisible(false)
        holder.vSelected.setVisible(data.isSelected)
    }

    /**
     * 设置选中水印
     * @param url 水印url
     */
    fun setWatermarkUrl(url: String) {
        // Keeps the list from growing once it has three items, because index 1 is dropped before
        // the insert: [A, B, C] becomes [A, C], then [new, A, C].
        if (data.size >= 3) {
            data.removeAt(1)
        }
        data.forEach {
            if (it.isSelected) {
                it.isSelected = false
            }
        }
        val bean = WatermarkBean(url, true, false)
        data.add(0, bean)
        // The listener fires before notifyDataSetChanged, with the bean already at index 0.
        onSelectedListener.invoke(bean)
        notifyDataSetChanged()
    }

    /**
     * 获取选中水印url
     */
    fun getSelectedUrl(): String? {
        for (watermarkBean in data) {
            // Returns the first selected normal item's url, or null when nothing is selected or
            // only an add item is.
            if (!watermarkBean.isAdd && watermarkBean.isSelected) {
                return watermarkBean.url
            }
        }
        return null
    }

    /**
     * 设置选中水印项
     * @param url 水印项url
     */
    fun setSelectedUrl(url: String) {
        data.forEach {
            // A url that matches no normal item clears every selection.
            it.isSelected = !it.isAdd && it.url == url
        }
        notifyDataSetChanged()
    }
}
