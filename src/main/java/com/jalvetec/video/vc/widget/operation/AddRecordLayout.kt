/*
 * Panel with one record button that toggles between start and pause, and an end message shown once
 * recording finishes. initAddRecord resets the panel and binds the VideoRecordBean that
 * getOperationData returns. A click flips the local recording flag and reports it through the
 * listener set with setOnRecordListener, while updateRecordState lets recorder states overwrite
 * that flag. Each writer of isRecording also refreshes the button's selected state and the tip
 * text.
 */
package com.jalvetec.video.vc.widget.operation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.business.creative.recorder.RecordObserver
import com.jalvetec.framework.utils.getS
import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.listener.IVideoOperationReview
import com.jalvetec.video.vc.widget.operation.bean.VideoRecordBean

class AddRecordLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : ConstraintLayout(context, attrs, defStyle), VideoOperationFunctionLayout.IOperationType,
    View.OnClickListener {

    private val itemView: View = LayoutInflater.from(context)
        .inflate(R.layout.layout_video_add_record, null, false)
        .apply {
            addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

    private val mIvRecord: ImageView = itemView.findViewById(R.id.ivRecord)

    private val mTvRecordEnd: TextView = itemView.findViewById(R.id.tvRecordEnd)

    private val mTvRecordTips: TextView = itemView.findViewById(R.id.tvRecordTips)

    private lateinit var mVideoRecordBean: VideoRecordBean

    /**
     * Flipped on click before the recorder reports anything, then overwritten by
     * updateRecordState.
     */
    private var isRecording = false

    private var mIVideoOperationReview: IVideoOperationReview? = null

    private var mOnRecordListener: ((Boolean) -> Unit)? = null

    init {
        mIvRecord.setOnClickListener(this)
    }

    fun setOnRecordListener(listener: ((Boolean) -> Unit)?) {
        mOnRecordListener = listener
    }

    /**
     * States not matched below leave isRecording unchanged but still refresh the button and the
     * tip.
     */
    public fun updateRecordState(state: Int) {
        // 2: recording, 3/4: not recording, 5: recording finished
        when (state) {
            RecordObserver.STATE_RECORDING -> {
                isRecording = true
            }

            RecordObserver.STATE_PAUSE, RecordObserver.STATE_STOP -> {
                isRecording = false
            }

            // Finishing swaps the button and tip for the end message, and in this class only
            // initAddRecord brings them back.
            RecordObserver.STATE_FINISH -> {
                isRecording = false
                mIvRecord.visibility = View.GONE
                mTvRecordTips.visibility = View.GONE
                mTvRecordEnd.visibility = View.VISIBLE
            }
        }
        mIvRecord.isSelected = isRecording
        mTvRecordTips.text = if (isRecording)
            getS(R.string.single_click_pause_record)
        else
            getS(R.string.single_click_start_record)
    }

    fun initAddRecord(
        videoRecordBean: VideoRecordBean,
        iVideoOperationReview: IVideoOperationReview,
    ) {
        mIVideoOperationReview = iVideoOperationReview
        mVideoRecordBean = videoRecordBean
        // Reset so a reused panel starts idle, which makes the tip show the start prompt.
        isRecording = false
        mIvRecord.visibility = View.VISIBLE
        mTvRecordTips.visibility = View.VISIBLE
        mTvRecordEnd.visibility = View.GONE
        mIvRecord.isSelected = isRecording
        mTvRecordTips.text = if (isRecording)
            getS(R.string.single_click_pause_record)
        else
            getS(R.string.single_click_start_record)
        setVisibility(VISIBLE)
    }

    override fun getOperationData(): VideoRecordBean {
        return mVideoRecordBean
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivRecord -> {
                // Toggles before notifying, so the listener receives the new value: the first tap
                // after init sends true. Nothing is sent when no listener is set.
                isRecording = !isRecording
                mIvRecord.isSelected = isRecording
                mTvRecordTips.text = if (isRecording)
                    getS(R.string.single_click_pause_record)
                else
                    getS(R.string.single_click_start_record)
                mOnRecordListener?.invoke(isRecording)
            }
        }
    }
}
