/*
 * Builds a settings page with a seek bar for video playback volume, showing it as a percentage and
 * reporting changes to the IRecordSettingChangeListener. mVideoVolume holds the volume as a
 * fraction from 0 to 1. It is set by the seek bar listener or by setVideoVolume. The page's scroll
 * offset is forwarded too.
 */
package com.jalvetec.video.illustrate.widget.setting

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class SettingPlayVolumeLayout @JvmOverloads constructor(
    context: Context,
    private val iRecordSettingChangeListener: IRecordSettingChangeListener,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val itemView = LayoutInflater.from(context).inflate(R.layout.layout_setting_play_voice, null, false)

    /**
     * These two values are passed to onPlayVoiceChange as they stand; nothing in this class
     * changes them.
     */
    private var mAnimationPlay = 1
    private var mAnimationVolume = 100;
    private var mVideoVolume = 1f;

    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY  ->
            iRecordSettingChangeListener.onScrollToTop(scrollY)
        })
        findViewById<AppCompatSeekBar>(R.id.sbVideoVolume).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                //progress -> （0,100）
                findViewById<TextView>(R.id.tvVideoVolume).text = "${(progress / 100f * 100).toInt()}%"
                // Progress 37 shows "37%" and gives a volume of 0.37. The listener is called for
                // user drags and for progress set in code alike.
                mVideoVolume = progress / 100f
                iRecordSettingChangeListener.onPlayVoiceChange(mAnimationPlay, mAnimationVolume, mVideoVolume)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                SensorsDataAutoTrackHelper.trackViewOnClick(seekBar)
            }
        })
    }

    /**
     * The Int conversion truncates, so 0.555 shows "55%" and sets progress 55. If the progress
     * actually changes, onProgressChanged then rewrites mVideoVolume as 0.55 and notifies the
     * listener.
     */
    fun setVideoVolume(videoVolume: Float = 1f) {
        if (mVideoVolume == videoVolume) return
        mVideoVolume = videoVolume;
        findViewById<TextView>(R.id.tvVideoVolume).text = "${(mVideoVolume * 100).toInt()}%"
        findViewById<AppCompatSeekBar>(R.id.sbVideoVolume).progress = (mVideoVolume * 100).toInt()
    }
}
