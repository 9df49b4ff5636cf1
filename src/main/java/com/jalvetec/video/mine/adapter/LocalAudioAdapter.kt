/*
 * Binds local audio files into rows showing title, formatted duration and author, and hands the
 * two row actions to the caller. Tapping the play icon passes the position and item to
 * OnPlayAudioListener. Tapping upload passes the item to onSelectListener. The adapter keeps no
 * playback state of its own and reads it from the item on each bind.
 */
package com.jalvetec.video.mine.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.jalvetec.laihuabase.base.BaseVMAdapter
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.utils.getTimeFormat
import com.jalvetec.video.R
import com.jalvetec.video.media.isPlaying
import com.jalvetec.video.media.isPrepare
import com.jalvetec.video.mine.vh.LocalAudioViewHolder
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class LocalAudioAdapter(private val context: Context,
                        private val onSelectListener:(MediaMaterial) -> Unit,
                        private val onPlayAudioListener: OnPlayAudioListener) : BaseVMAdapter<MediaMaterial, LocalAudioViewHolder>(context){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocalAudioViewHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.item_local_audio_upload, parent,false)
        return LocalAudioViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: LocalAudioViewHolder, position: Int) {
        val bean = data[position]
        holder.tvAudioName.text = bean.title
        holder.tvDuration.text = bean.duration.toInt().getTimeFormat()
        holder.tvSingerName.text = bean.author
        // An item that is playing or still preparing is highlighted through the selected state of
        // both icon and name, so a rebind after the state changes restyles the row.
        if (bean.isPlaying() || bean.isPrepare()){
            holder.ivAudioPlay.isSelected = true
            holder.tvAudioName.isSelected = true
        }else{
            holder.ivAudioPlay.isSelected = false
            holder.tvAudioName.isSelected = false
        }

        holder.ivAudioPlay.setOnClickListener {
            onPlayAudioListener.onPlayListener(position, bean)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        holder.tvUpload.setOnClickListener{
            onSelectListener.invoke(bean)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Implemented by the caller, which receives the tapped position and item to drive playback.
     */
    interface OnPlayAudioListener{
        fun onPlayListener(position: Int, data: MediaMaterial)
    }
}
