/*
 * Lists audio materials with title, singer name and formatted duration, plus a play button and a
 * selection marker. Item taps toggle selection only in selector mode. A long press in normal mode
 * notifies OnLongClickListener and toggles that item as well. Each row's position is written into
 * itemView.tag at bind time, and the handlers created once per holder read it back to find the
 * bean, so a row must be bound before it is clicked.
 */
package com.jalvetec.video.mine.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.utils.getTimeFormat
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.media.isPlaying
import com.jalvetec.video.media.isPrepare
import com.jalvetec.video.mine.vh.CloudMusicRecordViewHolder

/**
 * @description : 我的素材 - 音乐录音Adapter
 */
class CloudMusicRecordAdapter(private val context: Context,
                              private val mediaType: Int,
                              private val onLongClickListener: OnLongClickListener,
                              private val onSelectListener: OnSelectListener,
                              private val onPlayAudioListener: OnPlayAudioListener) : BaseCloudMaterialAdapter<CloudMusicRecordViewHolder>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CloudMusicRecordViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_cloud_music_record, parent, false)
        return CloudMusicRecordViewHolder(view).apply {
            itemView.setOnClickListener {
                when (mModeType) {
                    SELECTOR_MODE -> {
                        // The tag holds the position written in onBindViewHolder; a tap on row 2
                        // flips getData()[2] and moves the count up or down by one.
                        val pos = it.tag as Int
                        val bean = getData()[pos]
                        bean.mIsChoose = !bean.mIsChoose
                        if (bean.mIsChoose) {
                            mSelectedNum += 1
                        } else {
                            mSelectedNum -= 1
                        }
                        onSelectListener.onSelected(mSelectedNum)
                        notifyItemChanged(pos)
                    }
                }
            }

            itemView.setOnLongClickListener {
                val handled = mModeType == NORMAL_MODE
                when (mModeType) {
                    NORMAL_MODE -> {
                        // The listener is told before this item's flag is toggled and before the
                        // new count is reported.
                        onLongClickListener.onLongClick(it.tag as Int)
                        val pos = it.tag as Int
                        val bean = getData()[pos]
                        bean.mIsChoose = !bean.mIsChoose
                        if (bean.mIsChoose) {
                            mSelectedNum += 1
                        } else {
                            mSelectedNum -= 1
                        }
                        onSelectListener.onSelected(mSelectedNum)
                        notifyItemChanged(pos)
                    }
                }
                // A long press handled in normal mode is consumed; otherwise it is left unconsumed.
                handled
            }
        }
    }

    override fun onBindViewHolder(holder: CloudMusicRecordViewHolder, position: Int) {
        holder.itemView.tag = position
        val data = getData()
        val bean = data[position]
        holder.tvAudioName.text = bean.title
        // duration is truncated to Int before getTimeFormat, so any fractional part is dropped.
        holder.tvDuration.text = bean.duration.toInt().getTimeFormat()
        holder.tvSingerName.text = bean.author
        //控制动画
        if (bean.isPlaying() || bean.isPrepare()) {
            holder.ivAudioPlay.isSelected = true
            holder.tvAudioName.isSelected = true
        } else {
            holder.ivAudioPlay.isSelected = false
            holder.tvAudioName.isSelected = false
        }
        holder.ivAudioPlay.setOnClickListener {
            // position and bean are captured when the row is bound and passed to the listener as
            // they were then.
            onPlayAudioListener.onPlayListener(position, bean)
        }
        // The check mark shows only in selector mode, and its selected state mirrors mIsChoose.
        holder.ivSelect.setVisible(mModeType == SELECTOR_MODE)
        holder.ivSelect.isSelected = bean.mIsChoose
    }

    override fun selectAll() {
        getData().forEach {
            it.mIsChoose = true
        }
        // The count is set to the list size rather than incremented, so 5 rows give 5 even if some
        // were already chosen.
        mSelectedNum = getData().size
        onSelectListener.onSelected(mSelectedNum)
        notifyDataSetChanged()
    }

    override fun getSelectedData(): List<MediaMaterial> {
        val selectList = ArrayList<MediaMaterial>()
        getData().forEach {
            if (it.mIsChoose) {
                selectList.add(it)
            }
        }
        return selectList
    }

    /**
     * 点击控制音乐暂停或播放
     */
    interface OnPlayAudioListener {
        fun onPlayListener(position: Int, data: MediaMaterial)
    }
}
