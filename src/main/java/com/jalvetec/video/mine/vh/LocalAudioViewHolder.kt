/*
 * Caches the views of one local audio row when the holder is built. It has the same play, name,
 * duration and singer views as the cloud music row, but an upload text replaces the selection
 * mark.
 */
package com.jalvetec.video.mine.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class LocalAudioViewHolder(itemView: View) : BaseViewHolder(itemView) {

    val ivAudioPlay = findView<ImageView>(R.id.ivAudioPlay)
    val tvAudioName = findView<TextView>(R.id.tvAudioName)
    val tvDuration = findView<TextView>(R.id.tvDuration)
    val tvSingerName = findView<TextView>(R.id.tvSingerName)
    val tvUpload = findView<TextView>(R.id.tvUpload)
}
