/*
 * Binds draft entries into list rows, showing each row's title, formatted time, source label,
 * badge and rounded thumbnail. The `platform` code picks both the label and the badge: 12 and 13
 * each have their own, and any other value falls back to the local-draft pair. Row taps and the
 * operate button report the row's position and entity to the two callbacks given to the
 * constructor. `modifyTitle` renames one row in memory and redraws it.
 */
package com.jalvetec.video.illustrate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.vh.IllustrateDraftViewHolder

class IllustrateDraftAdapter(
    private val context: Context,
    private val onItemClickListener: ((position: Int, bean: IllustrateDraftEntity) -> Unit),
    private val onChildViewClickListener: ((position: Int, bean: IllustrateDraftEntity, viewId: Int) -> Unit)
) : BaseVMAdapter<IllustrateDraftEntity, IllustrateDraftViewHolder>(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IllustrateDraftViewHolder {
        return IllustrateDraftViewHolder(LayoutInflater.from(context).inflate(R.layout.item_creation_list, parent, false))
    }

    override fun onBindViewHolder(holder: IllustrateDraftViewHolder, position: Int) {
        val bean = data[position]
        holder.setText(
            R.id.tvCreationTitle,
            bean.title
        )
            .setText(R.id.tvTime, DateTools.getTheDayOrHMS(bean.date * 1000))
            .setText(R.id.tvFrom, getDraftPlatform(bean.platform))
        // Both views are hidden on every draft row, whatever the entity holds.
        holder.findView<View>(R.id.vMasking).visibility = View.GONE
        holder.findView<TextView>(R.id.tvEditVideo).visibility = View.GONE
        holder.setImgRes(R.id.ivType, getDraftMaskImgRes(bean.platform))
        loadRoundImgCenterCrop(context,
            bean.thumbnailUrl,
            holder.findView<ImageView>(R.id.ivVideo),
            11f,
            R.drawable.ic_place_creation,
            R.drawable.ic_place_creation,
            bean.thumbnailUrl.isLocalPath()
        )
        // The position is captured when the row is bound, so the callbacks receive the index as it
        // was at that bind.
        holder.itemView.setOnClickListener { onItemClickListener.invoke(position, bean) }
        holder.findView<ImageView>(R.id.ivOperate).setOnClickListener { onChildViewClickListener.invoke(position, bean, R.id.ivOperate) }
    }

    /**
     * Keep these codes in step with `getDraftPlatform` so each row's badge agrees with its label.
     */
    private fun getDraftMaskImgRes(platform: Int): Int {
        return when (platform) {
            12 -> R.mipmap.ic_mask_pc_draft
            13 -> R.mipmap.ic_mask_app_draft
            else -> R.drawable.ic_mask_local_draft
        }
    }

    private fun getDraftPlatform(platform: Int): String {
        return when(platform) {
            12 -> "桌面端草稿"
            13 -> "云端备份"
            else -> "本地草稿"
        }
    }
    fun modifyTitle(position: Int, title: String) {
        // A position at or beyond the list size is ignored.
        if (position >= data.size) {
            return
        }
        // Only the in-memory entity changes; storing the new title is left to the caller.
        data[position].title = title
        notifyItemChanged(position)
    }
}
