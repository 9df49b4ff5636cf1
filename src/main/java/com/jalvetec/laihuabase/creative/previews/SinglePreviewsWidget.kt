/*
 * Hosts a looping preview view with a seek bar and a time label, inflated into a full-size child.
 * Playback time updates move the seek bar, while a user drag pauses the preview, fades in an
 * "mm:ss/mm:ss" label and seeks. Releasing the bar resumes playback only if it was playing when
 * the drag began. Call updateScenes before start so the bar's max matches the preview duration,
 * and call setLayoutBound first so start can place the bar under those bounds.
 */
package com.jalvetec.laihuabase.creative.previews

import android.content.Context
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.laihuabase.R
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.widge_single_previews.view.*
import java.text.DecimalFormat

class SinglePreviewsWidget(context: Context, attributeSet: AttributeSet?) :
    ConstraintLayout(context, attributeSet), SeekBar.OnSeekBarChangeListener {

    private val TAG = this::class.java.simpleName
    private val mView: View

    var mRectF: RectF? = null
    private var mIsPlaying = false
    lateinit var mPaint: Paint

    init {
        mView = LayoutInflater.from(context)
            .inflate(R.layout.widge_single_previews, null, true)
        mView.sb_single_progress.setOnSeekBarChangeListener(this)
        mView.tv_single_progress.alpha = 0f
        addView(mView, MATCH_PARENT, MATCH_PARENT)
        mView.pv_single_view.setLoop(true)
        // Progress set here is not from the user, so onProgressChanged does not seek back and loop
        // with this callback.
        mView.pv_single_view.onTimeUpdate { progress ->
            mView.sb_single_progress.progress = progress
        }

        mPaint = Paint()

    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

        // Only user drags seek the preview and rewrite the label, and only then is the label
        // visible.
        if (fromUser) {
            mView.pv_single_view.seek(progress)
            // Time is read after the seek, so the label shows the position the preview actually
            // reached.
            val currentTime = mView.pv_single_view.time
            val totalTime = mView.pv_single_view.duration.toLong()


            // Example: a duration of 125000 ms gives 125 s, which is 2 min 5 s and shows as
            // "02:05"; minutes are not capped, so 3700 s shows as "61:40".
            val totalSecond = totalTime / 1000
            val totalM = totalSecond / 60
            val totalS = totalSecond % 60
            val totalStr = StringBuilder()
                .append(DecimalFormat("00").format(totalM))
                .append(":")
                .append(DecimalFormat("00").format(totalS))


            val currentSecond = currentTime / 1000
            val currentM = currentSecond / 60
            val currentS = currentSecond % 60

            val currentStr = StringBuilder()
                .append(DecimalFormat("00").format(currentM))
                .append(":")
                .append(DecimalFormat("00").format(currentS))

            mView.tv_single_progress.text =
                StringBuilder().append(currentStr).append("/").append(totalStr)
        }

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        mView.pv_single_view.setFromSeek(true)
        // The playing state must be read before pause, which would otherwise make it false and
        // stop the resume on release.
        mIsPlaying = mView.pv_single_view.isPlaying()
        mView.pv_single_view.pause()
        mView.tv_single_progress.animate().alpha(1f).setDuration(500).start()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        mView.pv_single_view.setFromSeek(false)
        mView.tv_single_progress.animate().alpha(0f).setDuration(500).start()
        // Resumes only when the preview was playing as the drag started, so a paused preview stays
        // paused after seeking.
        if (mIsPlaying) {
            mView.pv_single_view.start()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(seekBar)
    }

    fun updateScenes() {
        mView.pv_single_view.setSinglePreview(
            SceneEntitySetMgr.mTemplateModel,
            SceneEntitySetMgr.mScene
        )
        // The max uses the same duration units as the time callback and seek, so progress maps
        // directly onto preview time.
        mView.sb_single_progress.max = mView.pv_single_view.duration
    }

    fun isPlaying(): Boolean {
        return mView.pv_single_view.isPlaying()
    }

    fun cancelPreviews() {
        mView.pv_single_view.cancelPreview()
    }


    fun start() {
        updateSeekbarLayout()
        mView.pv_single_view.start()
    }

    fun setLayoutBound(rectf: RectF) {
        mRectF = rectf
    }

    /**
     * Does nothing until setLayoutBound has supplied bounds.
     */
    private fun updateSeekbarLayout() {
        mRectF?.let { bounds ->
            val thum_height = mView.sb_single_progress.height
            val layoutParams: ConstraintLayout.LayoutParams =
                mView.sb_single_progress.layoutParams as LayoutParams
            val transY: Float
            val width: Int

            //已经超出了屏幕，那么认为是全屏
            if (bounds.height() > height) {
                // Taller bounds put the bar at this widget's bottom at full width; otherwise, with
                // a widget height of 1000, a bar height of 40 and a bounds bottom of 800, transY
                // is 760 and the width is the bounds width.
                transY = height.toFloat() - thum_height
                width = MATCH_PARENT
            } else {
                transY = bounds.bottom - thum_height
                width = bounds.width().toInt()
            }
            // Lifts the bar 5dp and keeps the label 20dp above it.
            mView.sb_single_progress.translationY = transY - ViewUtils.dip2px(5f)
            mView.tv_single_progress.translationY =
                mView.sb_single_progress.translationY - ViewUtils.dip2px(20f)
            layoutParams.width = width
            mView.sb_single_progress.layoutParams = layoutParams
            // Fades the bar in only when it is not already fully opaque.
            if (mView.sb_single_progress.alpha != 1f) {
                mView.sb_single_progress.animate().alpha(1f).setDuration(200).start()
            }
        }
    }

    fun setParentMatrix(matrix: Matrix) {
        // Round clipping is switched on whenever a parent matrix is given.
        mView.pv_single_view.setClipRound(true)
        mView.pv_single_view.setParentMatrix(matrix)
    }


}
