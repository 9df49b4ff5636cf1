/*
 * Shows selectable templates with thumbnails, a selection marker and VIP or paid tags, and dims
 * templates whose maxPathSteps is below the current scene count. Selection is held as a template
 * id: a click or setCurrentTemplateId stores mSelectedTemplateId, and onBindViewHolder recovers
 * currentPosition when it binds the row with that id. Clicks read the row index from the view tag
 * written during binding.
 */
package com.jalvetec.video.illustrate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.isBuyTemplate
import com.jalvetec.business.data.isFree
import com.jalvetec.business.data.isVip
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.vh.IllustrateTemplateViewHolder

class IllustrateTemplateAdapter(val context: Context,
                                var isVip: Boolean,
                                private val goVipListener: () -> Unit,
                                private val selectedListener: (TemplateData, Int) -> Unit)
    : BaseVMAdapter<TemplateData, IllustrateTemplateViewHolder>(context) {
    /**
     * Index of the selected row, -1 when unknown; onBindViewHolder sets it again whenever the row
     * with the selected id is bound.
     */
    private var currentPosition = -1
    private var mSelectedTemplateId: String? = ""
    private var mSceneSize = 3
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IllustrateTemplateViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_illustrate_template_select, parent, false)
        val viewHolder = IllustrateTemplateViewHolder(itemView)
        itemView.setOnClickListener {
            // The index comes from the tag written in onBindViewHolder, so it matches the data as
            // of the last bind.
            val position = viewHolder.itemView.tag as Int
            if (position == currentPosition) {
                return@setOnClickListener
            }
            // A non-VIP user may pick only free or bought templates; any other template starts the
            // VIP flow and leaves the selection unchanged.
            if (!isVip && !data[position].isFree() && !data[position].isBuyTemplate()) {
                goVipListener.invoke()
                return@setOnClickListener
            }
            val lastPosition = currentPosition
            mSelectedTemplateId = data[position].id
            currentPosition = position
            // The old and new rows are both rebound so the marker moves; lastPosition is -1 on the
            // first pick.
            notifyItemChanged(lastPosition)
            notifyItemChanged(currentPosition)
            selectedListener.invoke(data[currentPosition], currentPosition)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: IllustrateTemplateViewHolder, position: Int) {
        holder.itemView.tag = position
        val templateBean = data[position]

        loadRoundImgCenterCrop(context, templateBean.thumbnailUrl, holder.findView(R.id.iv_thumb), 4.toFloat())
        // When setCurrentTemplateId selects by id, this line is what gives the selection its
        // position.
        if (!mSelectedTemplateId.isNullOrEmpty() && mSelectedTemplateId == templateBean.id) {
            holder.vSelected.visibility = View.VISIBLE
            currentPosition = position
        } else {
            holder.vSelected.visibility = View.GONE
        }

        if (templateBean.isVip()) {
            holder.tvVip.visibility = View.VISIBLE
            holder.tvFreeLimit.visibility = View.GONE
        } else {
            // A non-VIP template with a price above 0 shows the limited-free tag only to non-VIP
            // users; VIP templates always show the VIP tag, and free ones show neither tag.
            if (templateBean.price.toFloat() > 0) {
                if (isVip) {
                    holder.tvVip.visibility = View.GONE
                    holder.tvFreeLimit.visibility = View.GONE
                } else {
                    holder.tvVip.visibility = View.GONE
                    holder.tvFreeLimit.visibility = View.VISIBLE
                }
            } else {
                holder.tvVip.visibility = View.GONE
                holder.tvFreeLimit.visibility = View.GONE
            }
        }
        // Templates with fewer path steps than the current scene count are disabled
        if (templateBean.maxPathSteps == -1) {
            holder.itemView.isClickable = true
            holder.itemView.alpha = 1f
        } else {
            // With mSceneSize 3, a template allowing 2 steps becomes unclickable at alpha 0.2, one
            // allowing 3 stays enabled, and -1 skips the check.
            holder.itemView.isClickable = templateBean.maxPathSteps >= mSceneSize
            holder.itemView.alpha = if (templateBean.maxPathSteps < mSceneSize) 0.2f else 1f
        }

    }

    /**
     * Empty ids and the already selected id are ignored; otherwise the position is cleared and a
     * full rebind lets onBindViewHolder find the matching row.
     */
    fun setCurrentTemplateId(templateId: String?) {
        if (templateId.isNullOrEmpty()) {
            return
        }
        if (templateId == mSelectedTemplateId) {
            return
        }
        mSelectedTemplateId = templateId
        currentPosition = -1
        this.notifyDataSetChanged();
    }

    /**
     * Rebinds every row so the enabled and faded states are recomputed for the new count.
     */
    fun setCurrentSceneSize(sceneSize: Int = 3) {
        mSceneSize = sceneSize
        this.notifyDataSetChanged()
    }
}
