/*
 * Holds one toggle for voice playback, backed by a PlayBackBean whose voicePlayBack flag is
 * flipped on each tap. initPlayBack stores the bean, marks the toggle selected and shows the
 * panel. getOperationData returns that same bean, so the flag the caller reads reflects every tap
 * since init.
 */
package com.jalvetec.video.vc.widget.operation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.listener.IVideoOperationReview
import com.jalvetec.video.vc.widget.operation.bean.PlayBackBean
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class PlayBackLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr),
    VideoOperationFunctionLayout.IOperationType, View.OnClickListener {
    private val itemView: View =
        LayoutInflater.from(context).inflate(R.layout.layout_video_play_back, null, false)
    private val mTvPlayBackVoice: TextView =
        itemView.findViewById(R.id.tvPlayBackVoice)
    /**
     * Set only by initPlayBack; tapping tvPlayBackVoice or calling getOperationData before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mPlayBackBean: PlayBackBean
    private var mIVideoOperationReview: IVideoOperationReview? = null

    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        mTvPlayBackVoice.setOnClickListener(this)
    }

    fun initPlayBack(playBackBean: PlayBackBean, iVideoOperationReview: IVideoOperationReview) {
        mPlayBackBean = playBackBean
        mIVideoOperationReview = iVideoOperationReview
        mTvPlayBackVoice.isSelected = true
        visibility = VISIBLE
    }

    override fun getOperationData(): PlayBackBean {
        return mPlayBackBean
    }

    /**
     * The selected state follows the flag after each tap: with voicePlayBack false, a tap sets it
     * to true and selects the text, and a second tap reverses both.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.tvPlayBackVoice) {
            mPlayBackBean.voicePlayBack = !mPlayBackBean.voicePlayBack
            mTvPlayBackVoice.isSelected = mPlayBackBean.voicePlayBack
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
