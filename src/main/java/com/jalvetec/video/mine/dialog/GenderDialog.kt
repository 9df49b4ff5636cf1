/*
 * A bottom dialog that lets the user pick one entry of a fixed three-item list in a picker-style
 * RecyclerView and returns the chosen SelectorBean when they confirm. initView builds the adapter,
 * a PickerLayoutManager and the list. The layout manager's selection callback records the position
 * in mPosition and refreshes the adapter's selected flags. The confirm button then reads
 * list[mPosition]. list and the other lateinit fields are set only in initView, so it must run
 * before any confirm tap.
 */
package com.jalvetec.video.mine.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.common.SelectorBean
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.laihuabase.dialog.Base2BottomDialog
import com.jalvetec.laihuabase.layoutmanager.PickerLayoutManager
import com.yalantis.ucrop.R

class GenderDialog(context: Context, private val onFinishListener: (gender: SelectorBean) -> Unit) :
    Base2BottomDialog(context){

    /**
     * Starts at 1, the index of the entry created with isSelected true. Confirming before any
     * selection callback therefore returns that entry.
     */
    private var mPosition = 1

    private lateinit var list: ArrayList<SelectorBean>
    private lateinit var mLayoutManager: PickerLayoutManager
    private lateinit var mAdapter: PickerAdapter

    override fun getHeight()  = 240

    override fun getResId(): Int {
        return com.jalvetec.video.R.layout.dialog_gender_selector
    }

    override fun initView(contentView: View) {
        val tvConfirm = contentView.findViewById<TextView>(R.id.tvConfirm)
        val rcv = contentView.findViewById<RecyclerView>(R.id.rcv)
        mAdapter = PickerAdapter(context)
        rcv.adapter = mAdapter
        mLayoutManager = PickerLayoutManager(context, rcv, RecyclerView.VERTICAL, false, 3, 0.8f, false)
        rcv.layoutManager = mLayoutManager
        // Index order differs from the first field: index 0 holds -1, index 1 holds 2 and index 2
        // holds 1. mPosition selects by index.
        list = arrayListOf(
            SelectorBean(-1, "保密", false),
            SelectorBean(2, "女", true),
            SelectorBean(1, "男", false)
        )
        mAdapter.addData(list)

        mLayoutManager.setOnSelectedViewListener(object : PickerLayoutManager.OnSelectedViewListener {
            override fun onSelectedView(view: View?, position: Int) {
                list.forEachIndexed { index, bean -> list[position].isSelected = index == position }
                // Stored as an index into list, which assumes the adapter rows are in the same
                // order as list.
                mPosition = position
                mAdapter.setSelectedPosition(position)
            }
        })
        tvConfirm.setOnClickListener {
            onFinishListener(list[mPosition])
            dismiss()
        }
    }

    private class PickerViewHolder internal constructor(itemView: View) : BaseViewHolder(itemView)

    private inner class PickerAdapter(context: Context) : BaseVMAdapter<SelectorBean, PickerViewHolder>(context) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickerViewHolder {
            val view = LayoutInflater.from(context).inflate(com.jalvetec.video.R.layout.item_picker_selector, parent,false)
            return PickerViewHolder(view)
        }

        /**
         * Setting isSelected on the TextView drives any selected-state styling the item layout
         * defines.
         */
        override fun onBindViewHolder(holder: PickerViewHolder, position: Int) {
            val item = getData()[position]
            holder.setText(R.id.text, item.name)
            val textView = holder.findView<TextView>(R.id.text)
            textView.isSelected = item.isSelected
        }

        /**
         * Clears every flag except the one at position, then rebinds all rows. For example,
         * position 2 gives flags false, false, true.
         */
        fun setSelectedPosition(position: Int) {
            getData().forEachIndexed { index, bean -> getData()[index].isSelected = index == position }
            notifyDataSetChanged()
        }
    }
}
