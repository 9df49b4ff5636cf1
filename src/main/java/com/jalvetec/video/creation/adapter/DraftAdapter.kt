/*
 * Renders DraftEntity rows (title, time, source label, type label, mask icon and rounded
 * thumbnail) and routes row taps and operate-icon taps to the two constructor callbacks. Each
 * entity's platform code picks the labels, the mask image, the operate-icon visibility and the
 * last flag passed to the thumbnail loader. modifyTitle renames an item in the shared data list
 * and rebinds only that row.
 */
package com.jalvetec.video.creation.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.creation.vh.DraftViewHolder

class DraftAdapter (context: Context,
                    private val onItemClickListener: (position: Int, bean: DraftEntity) -> Unit ,
                    private val onChildViewClickListener: (position:Int,info: DraftEntity, type:Int) -> Unit ,
                    private var needMoreOperation: Boolean = true) :
    BaseVMAdapter<DraftEntity, DraftViewHolder>(context) {

    private val context: Context

    init {
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraftViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_creation_list, parent, false)
        return DraftViewHolder(view)
    }

    override fun onBindViewHolder(holder: DraftViewHolder, position: Int) {
        val bean = data[position]
        // The date is multiplied by 1000 before formatting, so bean.date is read as seconds and
        // turned into milliseconds; for example, 1000 becomes 1000000.
        holder.setText(R.id.tvTitle, bean.title)
            .setText(R.id.tvTime, DateTools.getTheDayOrHMS(bean.date * 1000))
            .setText(R.id.tvFrom, getDraftPlatform(bean.platform))
            .setText(R.id.tvType, getDraftType(bean.platform))
        // The edit button and the masking view are hidden on every bind, so a recycled holder
        // never shows them.
        holder.findView<TextView>(R.id.tvEditVideo).visibility = View.GONE
        holder.findView<View>(R.id.vMasking).visibility = View.GONE
        holder.setImgRes(R.id.ivType, getDraftMaskImgRes(bean.platform))
        // The final argument is true only for platforms 0 and 3.
        loadRoundImgCenterCrop(
            context,
            bean.realThumbnail,
            holder.findView<ImageView>(R.id.ivVideo),
            11.0f,
            R.drawable.ic_place_creation, R.drawable.ic_place_creation
            , bean.platform == 0 || bean.platform == 3)
        holder.itemView.setOnClickListener {
            onItemClickListener(position, bean)
        }
        // When needMoreOperation is set, the operate icon shows for every platform except 3.
        // Otherwise it is always hidden, but its click listener is still attached below.
        if(needMoreOperation){
            holder.findView<View>(R.id.ivOperate).setVisible(bean.platform != 3)
        }else{
            holder.findView<ImageView>(R.id.ivOperate).visibility = View.GONE
        }
        holder.findView<ImageView>(R.id.ivOperate).setOnClickListener {
            onChildViewClickListener(position,bean, R.id.ivOperate)
        }
    }

    /**
     * A position at or past the end is ignored. The title is changed on the shared list item and
     * only that row is redrawn.
     */
    fun modifyTitle(position: Int, title: String) {
        if (position >= data.size) return
        data[position].title = title
        notifyItemChanged(position)
    }

    /**
     * Platforms 1 and 2 get their own mipmap masks. Platforms 0 and 3 and any unknown code fall
     * back to the local drawable.
     */
    private fun getDraftMaskImgRes(platform: Int): Int {
        return when (platform) {
            1 -> R.mipmap.ic_mask_pc_draft
            2 ->R.mipmap.ic_mask_app_draft
            else -> {
                R.drawable.ic_mask_local_draft
            }
        }
    }

    /**
     * Codes 0 and 3 map to the same label, and any unknown code yields an empty string.
     */
    private fun getDraftPlatform(platform: Int): String {
        return when (platform) {
            1 -> "网页端草稿"
            0 -> "本地草稿"
            2 -> "云端备份"
            3 -> "本地草稿"
            else -> ""
        }
    }

    /**
     * Only platform 3 gets a type label; every other code leaves tvType empty.
     */
    private fun getDraftType(platform: Int): String {
        return when (platform) {
            3 -> "视频演示"
            else -> ""
        }
    }
}
