/*
 * Shows a cover-change panel: it inflates one layout, fills this ConstraintLayout with it and
 * sends every child's clicks to onClick. initChangeCover must run first, since it stores the
 * ChangeCoverBean that getOperationData returns and resets the three option texts so that the
 * current-cover option is selected. After that the three texts act as a single-choice group
 * through their selected state. setCoverBitmap changes the preview image on its own.
 */
package com.jalvetec.video.vc.widget.operation

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.listener.IVideoOperationReview
import com.jalvetec.video.vc.widget.operation.bean.ChangeCoverBean
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class ChangeCoverLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr),
    VideoOperationFunctionLayout.IOperationType, View.OnClickListener {
    /**
     * Set only by initChangeCover; calling getOperationData before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mChangeCoverBean: ChangeCoverBean
    private var mIVideoOperationReview: IVideoOperationReview? = null
    /**
     * Inflated without a parent, so the layout root's own size attributes are dropped and the
     * MATCH_PARENT params passed to addView size it instead.
     */
    private val itemView: View =
        LayoutInflater.from(context).inflate(R.layout.layout_video_change_cover, null, false)
    private val mClCoverReview: ConstraintLayout =
        itemView.findViewById(R.id.clCoverReview)
    private val mIvCover: ImageView = itemView.findViewById(R.id.ivCover)
    private val mTvCurrentCover: TextView = itemView.findViewById(R.id.tvCurrentCover)
    private val mTvVideoCutCover: TextView = itemView.findViewById(R.id.tvVideoCutCover)
    private val mTvLocalImg: TextView = itemView.findViewById(R.id.tvLocalImg)

    /**
     * This view is the single listener for all five children; clicks on the review area and on the
     * cover image match no branch in onClick and are only tracked.
     */
    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        mClCoverReview.setOnClickListener(this)
        mIvCover.setOnClickListener(this)
        mTvCurrentCover.setOnClickListener(this)
        mTvVideoCutCover.setOnClickListener(this)
        mTvLocalImg.setOnClickListener(this)
    }

    fun initChangeCover(changeCoverBean: ChangeCoverBean, iVideoOperationReview: IVideoOperationReview) {
        mChangeCoverBean = changeCoverBean
        mIVideoOperationReview = iVideoOperationReview
        mTvCurrentCover.isSelected = true
        mTvVideoCutCover.isSelected = false
        mTvLocalImg.isSelected = false
        visibility = VISIBLE
    }

    fun setCoverBitmap(bitmap: Bitmap) {
        mIvCover.setImageBitmap(bitmap)
    }

    override fun getOperationData(): ChangeCoverBean {
        return mChangeCoverBean
    }

    /**
     * Selecting one option clears the other two; for example, tapping tvLocalImg leaves only that
     * text selected. The tracking call runs after the branch for every click, including ids that
     * match no branch.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvCurrentCover -> {
                mTvCurrentCover.isSelected = true
                mTvVideoCutCover.isSelected = false
                mTvLocalImg.isSelected = false
            }
            R.id.tvVideoCutCover -> {
                mTvCurrentCover.isSelected = false
                mTvVideoCutCover.isSelected = true
                mTvLocalImg.isSelected = false
            }
            R.id.tvLocalImg -> {
                mTvCurrentCover.isSelected = false
                mTvVideoCutCover.isSelected = false
                mTvLocalImg.isSelected = true
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
