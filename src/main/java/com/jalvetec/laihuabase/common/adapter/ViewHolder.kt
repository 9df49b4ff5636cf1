/*
 * A RecyclerView holder that keeps its adapter and ItemHolder, so the extensions can look up the
 * bound item. getViewHolder inflates the ItemHolder's layout with attachToRoot false, so
 * RecyclerView attaches the view itself.
 */
package com.jalvetec.laihuabase.common.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ViewHolder<T> constructor(itemView: View,
    val adapter: SimpleAdapter<T>,
    val itemHolder: ItemHolder<T>) : RecyclerView.ViewHolder(itemView) {

    companion object {
        fun <T> getViewHolder(context: Context, adapter: SimpleAdapter<T>, parent: ViewGroup,
            itemHolder: ItemHolder<T>): ViewHolder<T> {
            val itemView = LayoutInflater.from(context).inflate(itemHolder.getResLayoutId(), parent, false)
            return ViewHolder(itemView, adapter, itemHolder)
        }
    }
}
