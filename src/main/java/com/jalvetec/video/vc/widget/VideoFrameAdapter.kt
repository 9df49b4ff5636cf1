/*
 * Binds a list of VideoFrameBean items to square thumbnails of itemWidth pixels. Glide loads each
 * item's bitmap and shows a gray colour as both placeholder and error image. When an item is
 * flagged as cut, a cut-node view is shown, offset from the left by cutPosition. Clicks on the
 * item and on the cut node are passed to the two callbacks with the bound position and are also
 * reported to SensorsDataAutoTrackHelper.
 */
package com.jalvetec.video.vc.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.jalvetec.laihuabase.base.GlideApp
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class VideoFrameAdapter(
        val context: Context,
        val data: MutableList<VideoFrameBean>,
        private val itemWidth: Int,
        private val onItemClickListener: (position: Int) -> Unit,
        private val onChildViewClickListener: (position: Int, viewId: Int) -> Unit
) : RecyclerView.Adapter<VideoFrameAdapter.VideoFrameHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoFrameHolder {
        return VideoFrameHolder(LayoutInflater.from(context).inflate(R.layout.item_video_frame, parent, false))
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: VideoFrameHolder, position: Int) {
        val frameBean = data[position]
        // The position is captured at bind time, and each bind replaces the listeners. Inserting
        // or removing items without rebinding would make the callbacks report stale positions.
        holder.itemView.setOnClickListener {
            onItemClickListener(position)

            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        holder.clVideoCutNode.setOnClickListener {
            onChildViewClickListener(position, R.id.clVideoCutNode)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        GlideApp
                .with(context)
                .load(frameBean.bitmap)
                .apply(
                        RequestOptions
                                .placeholderOf(R.color.gray)
                                .error(R.color.gray)
                )
                .into(holder.ivVideoFrame)
        // Holders are recycled, so both branches must set visibility. Otherwise a reused holder
        // could keep a cut node from an earlier item.
        if (frameBean.isCut) {
            holder.clVideoCutNode.visibility = View.VISIBLE
            val layoutParams = holder.clVideoCutNode.layoutParams as ConstraintLayout.LayoutParams
            // The float cutPosition is truncated to whole pixels and used as the left margin,
            // which places the node inside the frame.
            layoutParams.setMargins(frameBean.cutPosition.toInt(), 0, 0, 0)
            holder.clVideoCutNode.layoutParams = layoutParams
        } else {
            holder.clVideoCutNode.visibility = View.GONE
        }
    }

    inner class VideoFrameHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivVideoFrame: ImageView = itemView.findViewById(R.id.ivVideoFrame)
        val clVideoCutNode: ConstraintLayout = itemView.findViewById(R.id.clVideoCutNode)

        init {
            // Runs once per created holder; setting width and height to the same itemWidth makes
            // every thumbnail square.
            val layoutParams = ivVideoFrame.layoutParams
            //设置宽高,正方形
            layoutParams.width = itemWidth
            layoutParams.height = itemWidth
        }
    }

    companion object {
        private const val TAG = "VideoFrameAdapter"
        const val ITEM_WIDTH_MULTIPLE = 1.4F
    }

}
