/*
 * Lists draft resource entries with title, time, draft kind and a readable size. Tapping an
 * entry's clean button hands its resourceList to the delete callback. Unlike the draft list, the
 * date is formatted as stored, without scaling.
 */
package com.jalvetec.video.creation.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.video.R
import com.jalvetec.video.creation.adapter.vh.DraftResourceViewHolder
import com.jalvetec.video.creation.bean.DraftResourceBean

class DraftResourceAdapter(context: Context, private val deleteDraftResourceListener: (resourceList:List<String>?) -> Unit) :
    BaseVMAdapter<DraftResourceBean, DraftResourceViewHolder>(context) {

    val context: Context

    init {
        this.context = context
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DraftResourceViewHolder {

        val view =
            LayoutInflater.from(context).inflate(R.layout.item_draft_resource, parent, false)
        return DraftResourceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DraftResourceViewHolder, position: Int) {
        val bean = data[position]
        // A draftType of 0 selects the animation label, and any other value selects the demo
        // label.
        holder.setText(R.id.tvTitle, bean.title)
            .setText(R.id.tvTime, DateTools.getTheDayOrHMS(bean.date))
            .setText(R.id.tvType, if (bean.draftType == 0) "动画草稿" else "演示草稿")
            .setText(R.id.tvSize, getSize(bean.resourceSize))

        // The callback receives the bean's list unchanged, which the signature allows to be null.
        holder.tvClean.setOnClickListener {
            deleteDraftResourceListener(bean.resourceList)
        }
    }

    /**
     * The branches are checked in order. A size exactly equal to KB matches the first branch and
     * prints in bytes. Sizes above KB up to MB are divided by KB with integer truncation, so 2.5
     * KB worth of bytes shows "2KB". Larger sizes, and negative ones, fall through to the MB
     * branch.
     */
    private fun getSize(totalSize:Long):String{
        return if (0 <= totalSize && totalSize <= FkConstants.KB) {
            //长度不超过1K用字节(B)
            "${totalSize}B"
        } else if (FkConstants.KB <= totalSize && totalSize <= FkConstants.MB) {
            //长度在1K到1M之间用KB
            "${totalSize / FkConstants.KB}KB"
        } else {
            //其余情况用MB
            "${totalSize / FkConstants.MB}MB"
        }
    }
}
