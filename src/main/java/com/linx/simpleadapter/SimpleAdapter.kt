package com.linx.simpleadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over [data] with one item layout: [bind] fills a row from its item and
 * position (the holder is the receiver, so synthetic view properties of the layout resolve on it);
 * the block given to [bindEvent] runs once per created holder to wire its clicks.
 */
class SimpleAdapter<T>(
    val data: List<T>,
    private val layoutId: Int,
    private val bind: ViewHolder<T>.(T, Int) -> Unit
) : RecyclerView.Adapter<ViewHolder<T>>() {

    private var event: (ViewHolder<T>.(Int) -> Unit)? = null

    /** [block] receives the view type of the created holder. */
    fun bindEvent(block: ViewHolder<T>.(Int) -> Unit): SimpleAdapter<T> {
        event = block
        return this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<T> {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        val holder = ViewHolder(view, this)
        event?.invoke(holder, viewType)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        holder.bind(data[position], position)
    }

    override fun getItemCount(): Int = data.size
}

/** Row holder of a [SimpleAdapter]; [view] finds and caches the row's views by id. */
class ViewHolder<T>(override val containerView: View, val adapter: SimpleAdapter<T>) :
    RecyclerView.ViewHolder(containerView), kotlinx.android.extensions.LayoutContainer {

    private val views = HashMap<Int, View>()

    @Suppress("UNCHECKED_CAST")
    fun <V : View> view(id: Int): V {
        return views.getOrPut(id) {
            containerView.findViewById<V>(id) ?: throw IllegalArgumentException("No view with id $id in the row")
        } as V
    }

    /** The item this holder shows now, or null when it is not bound to a position. */
    fun currentItem(): T? {
        val position = adapterPosition
        return if (position in adapter.data.indices) adapter.data[position] else null
    }
}

/** Clicks on [view] call [action] with the item the holder shows at click time. */
fun <T> ViewHolder<T>.onClick(view: View, action: ViewHolder<T>.(T) -> Unit) {
    view.setOnClickListener {
        currentItem()?.let { item -> action(item) }
    }
}
