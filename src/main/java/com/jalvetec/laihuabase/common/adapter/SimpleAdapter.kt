package com.jalvetec.laihuabase.common.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Row type of a [SimpleAdapter]: the layout each row inflates and how an item fills it.
 */
interface ItemHolder<T> {
    fun getResLayoutId(): Int

    fun onBind(holder: ViewHolder<T>, item: T, position: Int)
}

/**
 * List adapter whose rows all come from one [ItemHolder].
 */
class SimpleAdapter<T>(private val context: Context, private val itemHolder: ItemHolder<T>) :
    RecyclerView.Adapter<ViewHolder<T>>() {

    private val data = mutableListOf<T>()

    fun getData(): MutableList<T> = data

    /** Replaces the items and redraws the list. */
    fun setData(list: List<T>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<T> =
        ViewHolder.getViewHolder(context, this, parent, itemHolder)

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        holder.itemHolder.onBind(holder, data[position], position)
    }

    override fun getItemCount() = data.size
}
