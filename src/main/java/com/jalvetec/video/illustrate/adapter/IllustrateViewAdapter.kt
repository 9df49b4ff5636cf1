/*
 * Shows illustrate scenes as numbered thumbnails, with selection stored in each scene's
 * localJudgeBean.isSelected and mirrored by mCurrentPosition. A click or setCurrentPosition clears
 * every flagged scene, flags the target, and reports it to onSelectListener with the previous
 * index and a boolean. That boolean is true for clicks, the caller's changeIndex for
 * setCurrentPosition, and false when next or previous do the move.
 */
package com.jalvetec.video.illustrate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.model.illustrate.IllustrateScene
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.vh.IllustrateViewViewHolder

class IllustrateViewAdapter(private val context: Context,
                            private val onSelectListener: (IllustrateScene, Int, Int, Boolean) -> Unit)
    : BaseVMAdapter<IllustrateScene, IllustrateViewViewHolder>(context) {
    /**
     * Index of the selected scene; starts at 0 and is updated whenever a selected scene is bound.
     */
    private var mCurrentPosition = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IllustrateViewViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_illustrate_view, parent, false)

        return IllustrateViewViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: IllustrateViewViewHolder, position: Int) {
        val textToImageBean = data[position]
        holder.ivThumb.round(4f)
        textToImageBean.localJudgeBean.bitmap?.apply {
            holder.ivThumb.setImageBitmap(this)
        }
        // Labels are 1-based, so the scene at index 0 reads 1.
        holder.tvIndex.text = (position + 1).toString()
        holder.vSelect.setVisible(textToImageBean.localJudgeBean.isSelected)
        holder.tvIndex.isSelected = textToImageBean.localJudgeBean.isSelected

        if (textToImageBean.localJudgeBean.isSelected) {
            mCurrentPosition = position
        }

        holder.itemView.setOnClickListener {
            // The listener captures the scene bound here; clicking the scene that is already
            // selected does nothing.
            if (textToImageBean.localJudgeBean.isSelected) {
                return@setOnClickListener
            }
            // Ends as the last flagged index, or 0 if no scene was flagged.
            var lastPosition = 0
            for ((index, illustrateViewBean) in data.withIndex()) {
                if (illustrateViewBean.localJudgeBean.isSelected) {
                    illustrateViewBean.localJudgeBean.isSelected = false
                    notifyItemChanged(index)
                    lastPosition = index
                }
            }
            mCurrentPosition = position
            data[mCurrentPosition].localJudgeBean.isSelected = true
            notifyItemChanged(mCurrentPosition)
            onSelectListener.invoke(data[mCurrentPosition], mCurrentPosition, lastPosition, true)
        }
    }

    /**
     * Returns with no callback when position already equals mCurrentPosition; otherwise the
     * listener receives the old index as lastPostion.
     */
    fun setCurrentPosition(position: Int, changeIndex: Boolean = true) {
        if (position == mCurrentPosition) {
            return
        }
        val lastPostion = mCurrentPosition
        mCurrentPosition = position
        // One pass both clears and sets; each scene's clear check runs before its set check, so
        // the target ends selected.
        data.forEachIndexed { index, sceneBean ->
            if (sceneBean.localJudgeBean.isSelected) {
                sceneBean.localJudgeBean.isSelected = false
                notifyItemChanged(index)
            }
            if (mCurrentPosition == index) {
                sceneBean.localJudgeBean.isSelected = true
                notifyItemChanged(mCurrentPosition)
                onSelectListener.invoke(data[mCurrentPosition], mCurrentPosition, lastPostion, changeIndex)
            }
        }
    }

    /**
     * Moves forward with changeIndex false; at the last scene a toast is shown and nothing
     * changes.
     */
    fun next() {
        val nextPos = mCurrentPosition + 1
        if (nextPos >= data.size) {
            ToastUtils.show("已经是最后一页")
            return
        }
        setCurrentPosition(nextPos, false)
    }

    /**
     * At index 0 a toast is shown instead of moving back.
     */
    fun previous() {
        val nextPos = mCurrentPosition - 1
        if (nextPos < 0) {
            ToastUtils.show("已经是第一页")
            return
        }
        setCurrentPosition(nextPos, false)
    }
}
