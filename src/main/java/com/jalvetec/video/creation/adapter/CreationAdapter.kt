/*
 * Binds a list of VideoData into rows showing thumbnail, title, duration, creation time, a
 * local-gallery marker and a collect state. The adapter keeps the list it is given and reads its
 * size directly, so the caller changes that list and then notifies the adapter. A row tap goes to
 * onItemClickListener. Taps on the collect, operate and edit views all go to
 * onChildViewClickListener with the clicked view's id, which the caller uses to tell them apart.
 */
package com.jalvetec.video.creation.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.VideoData
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.utils.getTimeFormat
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CreationAdapter(
    val context: Context,
    val type: Int,
    val data: ArrayList<VideoData>,
    private val onItemClickListener: (Int, VideoData) -> Unit,
    private val onChildViewClickListener: (Int, VideoData, Int) -> Unit
) : RecyclerView.Adapter<CreationAdapter.CreationViewHolder>() {
    /**
     * Looks up the row's views once per inflated row, so rebinding doesn't search the layout
     * again.
     */
    inner class CreationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivVideo: ImageView = itemView.findViewById(R.id.ivVideo)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvDuration: TextView = itemView.findViewById(R.id.tvDuration)
        val tvEditVideo: TextView = itemView.findViewById(R.id.tvEditVideo)
        val ivType: ImageView = itemView.findViewById(R.id.ivType)
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        val tvFrom: TextView = itemView.findViewById(R.id.tvFrom)
        val ivCollect: ImageView = itemView.findViewById(R.id.ivCollect)
        val ivOperate: ImageView = itemView.findViewById(R.id.ivOperate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreationViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_creation_list, parent, false)
        return CreationViewHolder(view)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: CreationViewHolder, position: Int) {
        val bean = data[position]
        holder.itemView.setOnClickListener {
            onItemClickListener(position, bean)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        loadRoundImgCenterCrop(
            context,
            bean.realThumbnail,
            holder.ivVideo,
            11f,
            R.drawable.ic_place_creation,
            R.drawable.ic_place_creation,
            bean.isDraft || bean.isVideoEdit
        )

        holder.tvEditVideo.round(9f, strokeWidth = 0.5f, strokeColor = Color.parseColor("#FFC35DEC"))
        holder.tvTitle.text = bean.title
        holder.tvDuration.text = bean.during.getTimeFormat()
        // createTime holds seconds and becomes a Long before the multiplication by 1000, so
        // 1,700,000,000 gives 1,700,000,000,000 ms, a value that would overflow an Int.
        val creationTime = bean.createTime.toLong() * 1000
        holder.tvTime.text = DateTools.getTheDayOrHMS(creationTime)
        // Recycled holders keep old content, so non-edited rows set resource 0 and empty text as
        // well as hiding both views.
        holder.ivType.setImageResource(if (bean.isVideoEdit) R.mipmap.ic_mask_gallery else 0)
        holder.tvFrom.text = if (bean.isVideoEdit) "本地相册" else ""
        holder.ivType.setVisible(bean.isVideoEdit)
        holder.tvFrom.setVisible(bean.isVideoEdit)
        // A collectTime of 0 means not collected; any other value shows the icon as selected.
        holder.ivCollect.isSelected = bean.collectTime != 0L
        holder.ivCollect.setOnClickListener {
            onChildViewClickListener(position, bean, it.id)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        holder.ivOperate.setOnClickListener {
            onChildViewClickListener(position, bean, it.id)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        holder.tvEditVideo.setOnClickListener {
            onChildViewClickListener(position, bean, it.id)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }


    /**
     * Drafts are labelled by from: 1 means PPT-to-video, and any other value means plain APP.
     * Other items are labelled by platform: 1 is WEB, and 2 is APP, with the PPT suffix only when
     * draft.ppt is non-empty (a null draft counts as empty). Any other platform gives the unknown
     * label.
     */
    private fun getFromTypeTxt(videoData: VideoData): String {
        if (videoData.isDraft) {
            return if (videoData.from == 1) {
                "来自 APP端 PPT转视频"
            } else {
                "来自 APP端"
            }
        } else {
            return when (videoData.platform) {
                1 -> "来自 WEB端"
                2 -> {
                    if (videoData.draft?.ppt.isNullOrEmpty()) "来自 APP端" else "来自 APP端 PPT转视频"
                }
                else -> {
                    "未知"
                }
            }
        }
    }
}
