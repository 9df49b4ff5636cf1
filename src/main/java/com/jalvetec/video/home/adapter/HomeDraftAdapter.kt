/*
 * Binds illustrate drafts from the base adapter's data into rows that show a rounded thumbnail and
 * a title, and passes row taps to one caller-supplied listener. Each click handler reads the
 * listener field when the tap happens, so a listener set or cleared after binding still applies to
 * rows already on screen.
 */
package com.jalvetec.video.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.loadRoundImgCenterCrop
import com.jalvetec.video.R
import com.jalvetec.video.home.vh.HomeDraftViewHolder

class HomeDraftAdapter(val context: Context) :
    BaseVMAdapter<IllustrateDraftEntity, HomeDraftViewHolder>(context) {
    
    private var openDraftListener: ((IllustrateDraftEntity) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeDraftViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_home_illustrate_draft, parent, false)
        return HomeDraftViewHolder(view)
    }

    override fun onBindViewHolder(holder: HomeDraftViewHolder, position: Int) {
        val data = getData()
        val item = data[position]

        // Corners are rounded by 8f, and one drawable serves as both the placeholder and the error
        // image. The last argument tells the loader whether the thumbnail URL is a local path
        // rather than a remote one.
        loadRoundImgCenterCrop(
            context,
            item.thumbnailUrl,
            holder.iv,
            8f,
            R.drawable.ic_place_creation,
            R.drawable.ic_place_creation,
            item.thumbnailUrl.isLocalPath()
        )
        holder.tvTitle.text = item.title

        // The handler is set again on every bind, so a recycled row always opens the item it
        // currently shows; with no listener set, a tap does nothing.
        holder.itemView.setOnClickListener {
            openDraftListener?.invoke(item)
        }
    }

    /** 设置草稿点击事件 */
    fun setOnOpenDraftListener(listener: ((IllustrateDraftEntity) -> Unit)?) {
        openDraftListener = listener
    }
}
