/*
 * Keeps a capped multi-choice selection over a list of SelectorBean items. Each tap on a row goes
 * through addSelectedList. That method flips the bean's isSelected flag and records the position
 * in a deque ordered oldest first. When the cap set by setMaxSelected is reached it evicts the
 * oldest position, then it reports the new selection count to onSelectListener. Binding only reads
 * isSelected to style the title, and getSelectedList turns the recorded positions back into beans.
 */
package com.jalvetec.video.mine.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvetec.business.data.common.SelectorBean
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import java.util.ArrayDeque

class CommonSelectorAdapter(private val context: Context,
                            private val onSelectListener:(Int) -> Unit) : BaseVMAdapter<SelectorBean, CommonSelectorAdapter.SelectorViewHolder>(context){
    /**
     * Positions of selected rows, oldest at the head; this order decides which row is evicted and
     * the order in which getSelectedList returns beans.
     */
    private val mCurrentSelectedList = ArrayDeque<Int>()
    private var mMaxSelected = 1

    fun setMaxSelected(max:Int){
        // A cap below 1 is refused; with 0 the eviction branch would run on an empty deque, whose
        // first throws.
        if (max<1) throw RuntimeException()
        this.mMaxSelected = max
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectorViewHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.item_common_selector, parent, false)
        return SelectorViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: SelectorViewHolder, position: Int) {
        val bean = data[position]
        holder.setText(R.id.tv_item_title, bean.name)
        val tv_item_title = holder.findView<TextView>(R.id.tv_item_title)
        tv_item_title.isSelected = bean.isSelected
        holder.itemView.setOnClickListener{
            addSelectedList(bean, position)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    private fun addSelectedList(bean: SelectorBean, position: Int) {
        if (bean.isSelected){
            mCurrentSelectedList.remove(position)
            data[position].isSelected = false
            notifyItemChanged(position)
        }else{
            // When the limit is reached, the oldest selection is dropped
            if (mCurrentSelectedList.size >= mMaxSelected){
                // Example with cap 1: row 3 is held, tapping row 5 clears row 3, selects row 5 and
                // leaves the deque as [5], and both rows are redrawn.
                val first = mCurrentSelectedList.first
                data[first].isSelected = false
                data[position].isSelected = true
                mCurrentSelectedList.removeFirst()
                mCurrentSelectedList.add(position)
                notifyItemChanged(first)
            }else{
                data[position].isSelected = true
                mCurrentSelectedList.add(position)
            }
            notifyItemChanged(position)
        }

        onSelectListener.invoke(mCurrentSelectedList.size)
    }

    fun getSelectedList():ArrayList<SelectorBean>{
        val confirmBeans = ArrayList<SelectorBean>()
        mCurrentSelectedList.forEach {
            confirmBeans.add(data[it])
        }
        return confirmBeans
    }

    inner class SelectorViewHolder(itemView: View) : BaseViewHolder(itemView)

}
