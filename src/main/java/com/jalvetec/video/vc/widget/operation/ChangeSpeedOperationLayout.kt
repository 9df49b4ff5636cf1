/*
 * Wraps a speed slider in a panel that writes the chosen speed into a VideoSpeedBean and reports
 * the bean for review. initVideoSpeed must run before the slider is touched, because the listener
 * set up in init reads both lateinit fields. initVideoSpeed also pushes the bean's stored speed
 * into the slider.
 */
package com.jalvetec.video.vc.widget.operation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.laihuabase.widget.SpeedSlideView
import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.listener.IVideoOperationReview
import com.jalvetec.video.vc.widget.operation.bean.VideoSpeedBean

class ChangeSpeedOperationLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :ConstraintLayout(context, attrs, defStyleAttr), VideoOperationFunctionLayout.IOperationType {
    private val itemView: View = LayoutInflater.from(context).inflate(R.layout.layout_video_change_speed, null, false)
    private val mSpeedSlideView: SpeedSlideView = itemView.findViewById(R.id.speedSlideView)
    private lateinit var mIVideoOperationReview: IVideoOperationReview
    private lateinit var mVideoSpeedBean: VideoSpeedBean

    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Only the end of a drag is handled: progress changes and touch start are ignored, so the
        // review callback fires once per gesture with the final speed.
        mSpeedSlideView.setOnSpeedSlideChangeListener(object : SpeedSlideView.OnSpeedSlideChangeListener {
            override fun onProgressChanged(speed: Float) {}
            override fun onStartTrackingTouch(speed: Float) {}
            override fun onStopTrackingTouch(speed: Float) {
                mVideoSpeedBean.speed = speed
                mIVideoOperationReview.onReviewVideoSpeed(mVideoSpeedBean)
            }
        })
    }

    /**
     * The bean is kept by reference, so later slider updates also change the caller's object.
     */
    fun initVideoSpeed(videoSpeedBean: VideoSpeedBean, iVideoOperationReview: IVideoOperationReview) {
        mIVideoOperationReview = iVideoOperationReview
        mVideoSpeedBean = videoSpeedBean
        visibility = VISIBLE
        mSpeedSlideView.setCurrentSpeed(mVideoSpeedBean.speed)
    }

    override fun getOperationData(): VideoSpeedBean {
        return mVideoSpeedBean
    }

    companion object {
        private const val TAG = "ChangeSpeedOperationLayout"
    }
}
