/*
 * Shows virtual background choices as list items and keeps a single selection in each
 * VirtualBgBean's isSelected flag. Clicks do nothing unless isVirtualBg is true, and a paid item
 * (payType > 0) calls goVipCenterListener instead of being selected unless setVip(true) was
 * called. Slot 0 holds the user's own upload: setCustomizeVirtualBg fills and selects it, and its
 * delete icon empties it again. Click handlers find their item through the position that
 * onBindViewHolder stores in itemView.tag, so a holder must be bound before it is clicked. Every
 * selection change is reported through onSelectedListener with the bean and its index.
 */
package com.jalvetec.video.illustrate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.model.VirtualBgBean
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.vh.VirtualBgViewHolder

//虚拟背景适配器
class VirtualBgAdapter(
    val context: Context,
    var isVirtualBg: Boolean = false,
    private val goVipCenterListener: () -> Unit,
    private val onSelectedListener: (virtualBgBean: VirtualBgBean, index: Int) -> Unit
) : BaseVMAdapter<VirtualBgBean, VirtualBgViewHolder>(context) {
    /**
     * Starts false, so every paid item sends the user to the VIP path until setVip(true) is
     * called.
     */
    private var isVip = false

    //虚拟背景自定义位置
    companion object {
        /**
         * Slot 0 is the user's custom upload slot and slot 1 is the portrait item. Deleting the
         * custom background while it is selected falls back to slot 1.
         */
        private const val CUSTOMIZE_POSITION = 0
        private const val PORTRAIT_POSITION = 1
    }

    fun setVip(isVip: Boolean) {
        this.isVip = isVip
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): VirtualBgViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_virtual_bg, parent, false)
        val holder = VirtualBgViewHolder(view)
        holder.itemView.setOnClickListener {
            if (!isVirtualBg) return@setOnClickListener//是虚拟背景状态下才能操作
            // The tag holds the position from the latest onBindViewHolder, so a recycled holder
            // always resolves to the item it currently shows.
            val index = holder.itemView.tag as Int
            val data = data[index]
            //处于已选中状态时不再触发点击回调
            if (data.isSelected) return@setOnClickListener
            // Add items skip the VIP check and are not marked selected, but the listener below
            // still fires with the add item and its index.
            if (!data.isAdd) {
                if (data.payType > 0 && !isVip) {
                    goVipCenterListener.invoke()
                    return@setOnClickListener
                }
                // Only the first selected item found is cleared, which relies on at most one item
                // being selected at a time.
                for ((i, bean) in this@VirtualBgAdapter.data.withIndex()) {
                    if (bean.isSelected) {
                        bean.isSelected = false
                        notifyItemChanged(i)
                        break
                    }
                }
                data.isSelected = true
                notifyItemChanged(index)
            }
            // Reached after a normal item is marked selected, or directly for an add item.
            onSelectedListener.invoke(data, index)
        }
        holder.ivDelete.setOnClickListener {
            if (!isVirtualBg) return@setOnClickListener//是虚拟背景状态下才能操作
            // Resets slot 0 to an empty upload slot. If slot 0 was selected, selects the portrait
            // item and reports it as the new choice.
            val wasSelected = data[CUSTOMIZE_POSITION].isSelected
            data[CUSTOMIZE_POSITION].isSelected = false
            data[CUSTOMIZE_POSITION].url = null
            data[CUSTOMIZE_POSITION].isAdd = true
            notifyItemChanged(CUSTOMIZE_POSITION)
            // When slot 0 was not selected, the current selection stays as it is and no callback
            // fires.
            if (!wasSelected) return@setOnClickListener
            data[PORTRAIT_POSITION].isSelected = true
            notifyItemChanged(PORTRAIT_POSITION)
            onSelectedListener.invoke(data[PORTRAIT_POSITION], PORTRAIT_POSITION)
        }
        return holder
    }

    override fun onBindViewHolder(holder: VirtualBgViewHolder, position: Int) {
        holder.itemView.tag = position
        val data = data[position]
        //显示封面
        val cover = if (!data.thumbnailUrl.isNullOrEmpty()) data.thumbnailUrl else data.url
        // The local-path flag follows the same choice as the cover, so when a thumbnail exists its
        // path type decides, not the url's.
        loadRoundImgCenterCrop(context, cover, holder.iv, 4f, 0, 0,
            if (!data.thumbnailUrl.isNullOrEmpty()) data.thumbnailUrl.isLocalPath() else data.url.isLocalPath())
        // Items are dimmed to 30% while isVirtualBg is false, which matches the click handlers
        // ignoring taps in that state.
        holder.itemView.alpha = if (isVirtualBg) 1f else 0.3f
        holder.ivVirtualBgVip.visibility = if (data.payType > 0) View.VISIBLE else View.GONE
        // For the upload slot, the upload icon and label show only while url is null or empty, and
        // the delete icon only once a url is set.
        if (data.isAdd) {
            holder.ivUploadImg.setVisible(data.url.isNullOrEmpty())
            holder.tvUploadImg.setVisible(data.url.isNullOrEmpty())
            holder.tvUploadImg.text = getS(R.string.upload)
            holder.ivDelete.setVisible(!data.url.isNullOrEmpty())
            holder.vSelected.setVisible(data.isSelected)
        } else {
            // A normal item with no url shows a text label instead of an image prompt and never a
            // delete icon.
            if (data.url == null) {
                holder.ivUploadImg.visibility = View.GONE
                holder.tvUploadImg.visibility = View.VISIBLE
                holder.tvUploadImg.text = getS(R.string.only_pull_portrait)
                holder.ivDelete.visibility = View.GONE
                holder.vSelected.setVisible(data.isSelected)
            } else {
                holder.ivUploadImg.visibility = View.GONE
                holder.tvUploadImg.visibility = View.GONE
                // The delete icon appears only on slot 0 after setCustomizeVirtualBg has turned it
                // into a normal item with a url.
                holder.ivDelete.setVisible(position == CUSTOMIZE_POSITION && data.url != null)
                holder.vSelected.setVisible(data.isSelected)
            }
        }
    }

    /**
     * 设置自定义虚拟背景
     * @param url 虚拟背景url
     */
    fun setCustomizeVirtualBg(url: String) {
        // Clears every selected normal item; slot 0 is then set directly below, whatever its state
        // was.
        data.forEachIndexed { index, bean ->
            if (!bean.isAdd && bean.isSelected) {
                bean.isSelected = false
                notifyItemChanged(index)
            }
        }
        data[CUSTOMIZE_POSITION].isSelected = true
        data[CUSTOMIZE_POSITION].isAdd = false
        data[CUSTOMIZE_POSITION].url = url
        // The listener fires before the redraw, so it sees slot 0 already holding the new url and
        // marked selected.
        onSelectedListener.invoke(data[CUSTOMIZE_POSITION], CUSTOMIZE_POSITION)
        notifyItemChanged(CUSTOMIZE_POSITION)
    }

    /**
     * 设置选中虚拟背景项
     * @param url 虚拟背景项url
     */
    fun setSelectedUrl(url: String?) {
        data.forEach {
            // Matching is by url equality, so setSelectedUrl(null) selects every normal item whose
            // url is null, and an unmatched url clears all selection.
            it.isSelected = !it.isAdd && it.url == url
        }
        notifyDataSetChanged()
    }

    /**
     * 选择选中虚拟背景项
     * @param selectedIndex 虚拟背景项索引
     */
    fun setSelectedIndex(selectedIndex: Int) {
        // An index outside the list, or one pointing at an add item, leaves nothing selected.
        data.forEachIndexed { i, bean ->
            bean.isSelected = !bean.isAdd && selectedIndex == i
        }
        notifyDataSetChanged()
    }
}
