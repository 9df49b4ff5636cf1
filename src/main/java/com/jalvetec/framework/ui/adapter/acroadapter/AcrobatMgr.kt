package com.jalvetec.framework.ui.adapter.acroadapter

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * The builder an [AcrobatAdapter] is configured with:
 *
 *     AcrobatAdapter<Item> {
 *         itemDSL {
 *             resId(R.layout.item)
 *             onViewCreate { parent, view, holder -> ... }   // once per created view
 *             showItem { data, position, view -> ... }       // on every bind
 *             onClick { data, position -> ... }              // click on the item view
 *         }
 *     }
 */
class AcrobatMgr<D> {

    internal val items = ArrayList<AcrobatItem<D>>()

    fun itemDSL(init: AcrobatItem<D>.() -> Unit) {
        items.add(AcrobatItem<D>().apply(init))
    }
}

/**
 * One item kind of an [AcrobatAdapter]: its layout and callbacks.
 */
class AcrobatItem<D> {

    @LayoutRes
    internal var layoutId: Int = 0
        private set
    internal var showItem: ((data: D, position: Int, view: View) -> Unit)? = null
        private set
    internal var onViewCreate: ((parent: ViewGroup, view: View, holder: RecyclerView.ViewHolder) -> Unit)? = null
        private set
    internal var onClick: ((data: D, position: Int) -> Unit)? = null
        private set

    fun resId(@LayoutRes id: Int) {
        layoutId = id
    }

    fun showItem(block: (data: D, position: Int, view: View) -> Unit) {
        showItem = block
    }

    fun onViewCreate(block: (parent: ViewGroup, view: View, holder: RecyclerView.ViewHolder) -> Unit) {
        onViewCreate = block
    }

    fun onClick(block: (data: D, position: Int) -> Unit) {
        onClick = block
    }
}
