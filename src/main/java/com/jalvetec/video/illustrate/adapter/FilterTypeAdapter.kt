/*
 * Lists filters as tiles and tracks one selected index. The index is stored in each tile's tag on
 * bind and read back on click. Clicks from a non-VIP user only call `goVipListener`, and the
 * selection stays as it was. `setSelectedFilterType` moves the highlight from outside without
 * calling `onSelectedListener`.
 */
package com.jalvetec.video.illustrate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.illustrate.effect.v4.model.FilterItem
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.vh.FilterViewHolder
import kotlin.math.min

class FilterTypeAdapter(
    val context: Context,
    private val goVipListener: () -> Unit,
    private val onSelectedListener: (String) -> Unit
) :
    BaseVMAdapter<FilterItem, FilterViewHolder>(context) {

    /**
     * Index into `data` of the highlighted tile; it starts at the first item.
     */
    private var selectedPosition = 0

    /**
     * Stays false until `setVip` is called, so every click asks for VIP until then.
     */
    private var isVip = false

    fun setVip(vip: Boolean) {
        isVip = vip
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        return FilterViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_beauty_filter, parent, false)
        ).apply {
            itemView.setOnClickListener {
                if (!isVip) {
                    goVipListener.invoke()
                } else {
                    val position = it.tag as Int
                    // Tapping the already selected tile does nothing and does not re-notify the
                    // listener.
                    if (position != selectedPosition) {
                        val lastSelected = selectedPosition
                        selectedPosition = position
                        // Redraws from the lower of the old and new index to the end of the list.
                        // For example, moving from 5 to 2 in a list of 10 redraws items 2 through
                        // 9.
                        notifyItemRangeChanged(min(selectedPosition, lastSelected), data.size - min(selectedPosition, lastSelected))
                        onSelectedListener.invoke(data[selectedPosition].resource)
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        holder.itemView.tag = position
        val item = data[position]
        // Passes a corner radius of 4f (16f / 4).
        holder.ivFilter.round(16f / 4)
        holder.setText(R.id.tvFilterName, item.title)
            .setImgRes(
                R.id.ivFilter,
                ViewUtils.getResources()
                    .getIdentifier(item.icon, "mipmap", context.packageName)
            )

        holder.vSelected.visibility = if (position == selectedPosition) View.VISIBLE else View.INVISIBLE
    }


    /**
     * If no item's `resource` equals `filterType`, the selection is left unchanged.
     */
    fun setSelectedFilterType(filterType: String) {
        data.forEachIndexed { index, item ->
            if (item.resource == filterType) {
                selectedPosition = index
                notifyDataSetChanged()
            }
        }
    }
}
