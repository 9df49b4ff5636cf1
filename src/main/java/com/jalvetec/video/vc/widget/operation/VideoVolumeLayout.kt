/*
 * Shows a volume slider and reports the chosen volume to an IVideoOperationReview once the user
 * lifts their finger. initVideoVolume must run before any touch ends: the listener uses the
 * lateinit reviewer and would throw otherwise. The bean passed in is kept as the same object, so
 * slider releases write into the caller's bean, and getOperationData returns that bean.
 */
package com.jalvetec.video.vc.widget.operation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.laihuabase.widget.IndicatorSlideView
import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.listener.IVideoOperationReview
import com.jalvetec.video.vc.widget.operation.bean.VideoVolumeBean

class VideoVolumeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), VideoOperationFunctionLayout.IOperationType{
    private lateinit var mIVideoOperationReview: IVideoOperationReview
    private val itemView = LayoutInflater.from(context).inflate(R.layout.layout_video_video_volume, null, false)
    private val mSlideVolume = itemView.findViewById<IndicatorSlideView>(R.id.slideVolume)
    /**
     * Placeholder at volume 100 until initVideoVolume swaps in the caller's bean.
     */
    private var mVideoVolumeBean = VideoVolumeBean(100)
    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        mSlideVolume.setOnSlideProgressChangeListener(object : IndicatorSlideView.OnSlideProgressChangeListener {
            override fun onStartTrackingTouch(progress: Int) {

            }
            override fun onProgressChanged(progress: Int) {

            }
            // Only the value at release is stored and reported; start and move callbacks do
            // nothing.
            override fun onStopTrackingTouch(progress: Int) {
                mVideoVolumeBean.volume = progress
                mIVideoOperationReview.onReviewVideoVolume(mVideoVolumeBean)
            }
        })
    }

    fun initVideoVolume(videoVolumeBean: VideoVolumeBean, iVideoOperationReview: IVideoOperationReview) {
        mIVideoOperationReview = iVideoOperationReview
        mVideoVolumeBean = videoVolumeBean
        // volume is capped at 200
        if (videoVolumeBean.volume > 200) {
            // Clamps the caller's own object too, so 250 becomes 200 there as well.
            mVideoVolumeBean.volume = 200
        }
        visibility = VISIBLE
        // Moves the slider to the value after clamping, not the raw input.
        mSlideVolume.setProgress(mVideoVolumeBean.volume)
    }

    override fun getOperationData(): VideoVolumeBean {
        return mVideoVolumeBean
    }
}
