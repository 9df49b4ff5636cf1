/*
 * Holds the views of one cloud music row, each looked up once when the holder is built, so binding
 * code reuses them without searching the layout again.
 */
package com.jalvetec.video.mine.vh

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.jalvetec.laihuabase.base.BaseViewHolder
import com.jalvetec.video.R

class CloudMusicRecordViewHolder(itemView: View): BaseViewHolder(itemView) {
    val ivAudioPlay = findView<ImageView>(R.id.ivAudioPlay)
    val tvAudioName = findView<TextView>(R.id.tvAudioName)
    val tvDuration = findView<TextView>(R.id.tvDuration)
    val tvSingerName = findView<TextView>(R.id.tvSingerName)
    val ivSelect = findView<ImageView>(R.id.ivSelect)
}
