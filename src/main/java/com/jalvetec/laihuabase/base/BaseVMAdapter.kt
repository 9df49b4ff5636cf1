/*
 * Keeps adapter items in a mutable list that subclasses read directly and that sets getItemCount.
 * addData and clearData only change the list, so callers must notify the adapter;
 * clearDataAndNotify and removeIndexNotifyData notify it themselves.
 */
package com.jalvetec.laihuabase.base

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

abstract class BaseVMAdapter<T, VH : RecyclerView.ViewHolder>(context: Context) : RecyclerView.Adapter<VH>() {
    @JvmField protected val data = mutableListOf<T>()
    fun getData() = data
    open fun addData(list: List<T>) {
        // An empty list returns without touching data.
        if (list.isEmpty()) return
        data.addAll(list)
    }
    fun clearData(){
        data.clear()
    }
    fun clearDataAndNotify(){
        data.clear()
        notifyDataSetChanged()
    }
    /**
     * Returns null when the list is empty instead of throwing.
     */
    fun getLastData(): T? {
        return if (data.isNotEmpty()) data.last() else null
    }

    fun getFirstData(): T? {
        return if (data.isNotEmpty()) data.first() else null
    }
    override fun getItemCount() = data.size
    fun getLastPosition() = data.lastIndex
    fun removeIndexNotifyData(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, data.size)
    }
}
