/*
 * Shows a full-width popup that lists `CommonSelectBean` names in a vertical RecyclerView. Tapping
 * a row passes that bean to the listener and then dismisses the popup. `setData` refills the
 * constructor's list in place, so the adapter and the divider check keep reading the same list
 * object.
 */
package com.jalvetec.video.creation.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.laihuabase.pop.BasePopupWindows
import com.jalvetec.video.R

class CommonPopupWindow(val context: Context, val data: ArrayList<CommonSelectBean>, private val selectedListener: (CommonSelectBean) -> Unit) : BasePopupWindows(context) {

    /**
     * Assigned inside `init` before `setData` is used, so later `setData` calls can reach it.
     */
    private lateinit var mCommonSelectAdapter: AcrobatAdapter<CommonSelectBean>
    init {
        setContentView(LayoutInflater.from(context).inflate(R.layout.popup_select_common, null))
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

        contentView.findViewById<RecyclerView>(com.yalantis.ucrop.R.id.rcv)
                .apply {
                    val rcv = this
                    mCommonSelectAdapter = getCommonSelectAdapter()
                    rcv.layoutManager = LinearLayoutManager(rcv.context)
                    rcv.adapter = mCommonSelectAdapter
                }.also {
                    // Runs after the adapter is attached to the RecyclerView, so the first rows
                    // are bound from the constructor's `data`.
                    mCommonSelectAdapter.setData(data)
                }

        // Makes the popup take focus when it is shown.
        isFocusable = true
    }

    fun setData(list:List<CommonSelectBean>){
        data.clear()
        data.addAll(list)
        mCommonSelectAdapter.setData(data)
    }

    private fun getCommonSelectAdapter(): AcrobatAdapter<CommonSelectBean> {
        return AcrobatAdapter({
            itemDSL {
                resId(R.layout.item_common_select)
                showItem { t, i, view ->
                    val tvName = view.findViewById<TextView>(R.id.tvName)
                    tvName.text = t.name
                    // the last item has no divider line
                    val deadLine = view.findViewById<View>(R.id.deadLine)
                    // Checks against `data`, so with 3 items only index 2 hides the divider.
                    deadLine.isVisible = data.size - 1 != i
                }
                onClick { t, i ->
                    selectedListener.invoke(t)
                    // The listener runs first; the popup is dismissed only if it is still showing.
                    if (isShowing) {
                        dismiss()
                    }
                }
            }
        })
    }

    /**
     * `isSelected` is mutable but is not read by this adapter; only `name` is shown.
     */
    data class CommonSelectBean(var isSelected: Boolean, val name:String, val type: Int)
}
