/*
 * Lets the user choose whether a cut keeps the middle or both sides, using two radio buttons over
 * a VideoCutBean. initVideoCut swaps in the caller's bean and review listener and sets the buttons
 * to match the bean's area. Each button tap then writes the area and immediately asks the listener
 * to review the cut. setVideoCut updates the range and area in place, and getOperationData returns
 * the current bean.
 */
package com.jalvetec.video.vc.widget.operation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.listener.IVideoOperationReview
import com.jalvetec.video.vc.widget.operation.bean.VideoCutBean
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class VideoCutOperationLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr),
    VideoOperationFunctionLayout.IOperationType, View.OnClickListener {
    private val itemView: View =
        LayoutInflater.from(context).inflate(R.layout.layout_video_cut_video, null, false)
    private val mRBtnSaveMiddle: AppCompatRadioButton =
        itemView.findViewById(R.id.rBtnSaveMiddle)
    private val mRBtnSaveBothSides: AppCompatRadioButton =
        itemView.findViewById(R.id.rBtnSaveBothSides)
    private lateinit var mIVideoOperationReview: IVideoOperationReview
    // area 1 keeps the middle part, area 2 keeps both sides
    private var mVideoCutBean =
        VideoCutBean(0f, 1f, VideoCutBean.MIDDLE)

    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        mRBtnSaveMiddle.setOnClickListener(this)
        mRBtnSaveBothSides.setOnClickListener(this)
    }

    fun initVideoCut(
        videoCutBean: VideoCutBean,
        iVideoOperationReview: IVideoOperationReview
    ) {
        mVideoCutBean = videoCutBean
        mIVideoOperationReview = iVideoOperationReview
        // If the area matches neither constant, both buttons are left unchecked.
        mRBtnSaveMiddle.isChecked = mVideoCutBean.area == VideoCutBean.MIDDLE
        mRBtnSaveBothSides.isChecked =
            mVideoCutBean.area == VideoCutBean.BOTH_SIDES
        visibility = VISIBLE
    }

    /**
     * Changes the current bean in place without touching the buttons, so their check state stays
     * as last set until the next initVideoCut or tap.
     */
    fun setVideoCut(startPCT: Float, endPCT: Float, area: Int) {
        mVideoCutBean.startPCT = startPCT
        mVideoCutBean.endPCT = endPCT
        mVideoCutBean.area = area
    }

    override fun getOperationData(): VideoCutBean {
        return mVideoCutBean
    }

    /**
     * A tap before initVideoCut throws UninitializedPropertyAccessException on the listener field,
     * even though mVideoCutBean already holds its default 0f to 1f MIDDLE bean.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.rBtnSaveMiddle -> {
                mVideoCutBean.area = VideoCutBean.MIDDLE
                mIVideoOperationReview.onReviewVideoCut(mVideoCutBean)
            }
            R.id.rBtnSaveBothSides -> {
                mVideoCutBean.area = VideoCutBean.BOTH_SIDES
                mIVideoOperationReview.onReviewVideoCut(mVideoCutBean)
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }
}
