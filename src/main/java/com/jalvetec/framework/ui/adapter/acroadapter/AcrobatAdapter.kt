package com.jalvetec.framework.ui.adapter.acroadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter configured by the [AcrobatMgr] builder: it inflates the item layout, calls
 * onViewCreate once per created view, showItem on every bind and onClick when an item is
 * clicked. It keeps its own copy of the data given to [setData].
 */
class AcrobatAdapter<D>(init: AcrobatMgr<D>.() -> Unit) : RecyclerView.Adapter<AcrobatAdapter.AcrobatViewHolder>() {

    private val mgr = AcrobatMgr<D>().apply(init)
    private val mData = ArrayList<D>()
    private var emptyEvent: (() -> Unit)? = null

    class AcrobatViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView)

    /**
     * The shown items (the adapter's own list; change it, then notify).
     */
    val data: MutableList<D>
        @JvmName("dataList") get() = mData

    fun getData(): MutableList<D> = mData

    fun getOriginData(): MutableList<D> = mData

    /**
     * Replaces the items with a copy of list (null = none), redraws, and runs the empty event
     * when there are none. Returns the adapter.
     */
    fun setData(list: List<D>?): AcrobatAdapter<D> {
        val copy = if (list == null) emptyList() else ArrayList(list)
        mData.clear()
        mData.addAll(copy)
        notifyDataSetChanged()
        if (mData.isEmpty()) emptyEvent?.invoke()
        return this
    }

    /**
     * Runs when setData leaves the list empty.
     */
    fun setEmptyEvent(event: () -> Unit) {
        emptyEvent = event
    }

    override fun getItemCount(): Int = mData.size

    override fun getItemViewType(position: Int): Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AcrobatViewHolder {
        val item = mgr.items.getOrNull(viewType) ?: throw IllegalStateException("AcrobatAdapter without itemDSL")
        val view = LayoutInflater.from(parent.context).inflate(item.layoutId, parent, false)
        val holder = AcrobatViewHolder(view)
        item.onClick?.let { click ->
            view.setOnClickListener {
                val pos = holder.adapterPosition
                if (pos in 0 until mData.size) click(mData[pos], pos)
            }
        }
        item.onViewCreate?.invoke(parent, view, holder)
        return holder
    }

    override fun onBindViewHolder(holder: AcrobatViewHolder, position: Int) {
        val item = mgr.items.getOrNull(holder.itemViewType) ?: return
        item.showItem?.invoke(mData[position], position, holder.itemView)
    }
}
