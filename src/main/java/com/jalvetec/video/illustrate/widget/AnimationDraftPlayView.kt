/*
 * Renders a floating playback bar with a play/pause toggle, a stop button, a time label and a
 * progress bar, and reports button presses to a single PlayListener. A click on ivPlay flips the
 * private isPlaying flag and calls onStart or onPause, while ivStop calls onStop; the selected
 * state of ivPlay always mirrors isPlaying. The owner pushes progress in through setTime and moves
 * the bar with showViewInRight or showViewInCenter. Both placement methods cast layoutParams to
 * ConstraintLayout.LayoutParams, so the view must already sit in a ConstraintLayout when they are
 * called.
 */
package com.jalvetec.video.illustrate.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.framework.utils.ScreenUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.utils.getTimeFormatMilli
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.layout_animation_darft_play.view.*
import kotlin.math.roundToInt

class AnimationDraftPlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    interface PlayListener {
        fun onStart()
        fun onPause()
        fun onStop()
    }

    private val itemView = LayoutInflater.from(context)
        .inflate(R.layout.layout_animation_darft_play, null, false)

    init {
        // Sizes are converted from dp to pixels, so at density 3 the inflated bar becomes 600 by
        // 102 px.
        val width = (Utils.getApplication().resources.displayMetrics.density * 200).roundToInt()
        val height = (Utils.getApplication().resources.displayMetrics.density * 34).roundToInt()
        addView(itemView, width, height)
        itemView.round(8f, Color.parseColor("#99000000"))
        itemView.ivPlay.setOnClickListener(this)
        itemView.ivStop.setOnClickListener(this)
        // Starts unselected to match isPlaying being false; every later state change resets this
        // from isPlaying.
        itemView.ivPlay.isSelected = false
    }

    private var listener: PlayListener? = null
    private var isPlaying = false

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivPlay -> {
                // Toggles: the first tap starts, the next pauses, and so on.
                if (!isPlaying) startPlay() else pausePlay()
            }
            R.id.ivStop -> {
                stopPlay()
            }
            else -> {
            }
        }
        // Reports the click to the Sensors analytics SDK after the action has run.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * Anchors only the left edge to the parent and the bottom above the sibling rcv, with
     * rightToRight cleared so the bar is not centered; for a 1080 px screen at density 3 the left
     * margin is 540 + 255 = 795 px and the bottom margin is 51 px.
     */
    fun showViewInRight() {
        (this.layoutParams as LayoutParams).let {
            it.leftToLeft = LayoutParams.PARENT_ID
            it.rightToRight = LayoutParams.UNSET
            it.bottomToTop = R.id.rcv
            val left =
                ScreenUtils.getScreenWidth(context) / 2 + (85 * Utils.getApplication().resources.displayMetrics.density).roundToInt()
            it.setMargins(
                left,
                0,
                0,
                (17 * Utils.getApplication().resources.displayMetrics.density).roundToInt()
            )
            // Assigning layoutParams again makes the parent lay the view out with the changed
            // constraints.
            this.layoutParams = it
        }
        // Moving to the right also re-enables both buttons and restores full opacity.
        changeOperateEnable()
    }

    /**
     * Centers the bar horizontally 34 dp above the parent's bottom; unlike showViewInRight it
     * leaves the enabled state unchanged.
     */
    fun showViewInCenter() {
        (this.layoutParams as LayoutParams).let {
            it.leftToLeft = LayoutParams.PARENT_ID
            it.rightToRight = LayoutParams.PARENT_ID
            it.bottomToBottom = LayoutParams.PARENT_ID
            it.setMargins(
                0,
                0,
                0,
                (34 * Utils.getApplication().resources.displayMetrics.density).roundToInt()
            )
            this.layoutParams = it
        }
    }

    fun changeOperateEnable(enable: Boolean = true) {
        itemView.ivPlay.isEnabled = enable
        itemView.ivStop.isEnabled = enable
        // Disabled controls are dimmed to 30% opacity instead of being hidden.
        itemView.alpha = if (enable) 1f else 0.3f
    }

    @SuppressLint("SetTextI18n")
    fun setTime(currentTime: Int, totalTime: Int) {
        JalvetecLogger.d("call setTime $currentTime - $totalTime")
        itemView.tvPlayProgress.text =
            "${getS(R.string.current_progress)}".format(
                currentTime.getTimeFormatMilli(),
                totalTime.getTimeFormatMilli()
            )
        // Progress is a 0 to 100 percentage: currentTime 1500 of totalTime 6000 gives 0.25 * 100 =
        // 25.
        itemView.pb.progress = ((currentTime / totalTime.toFloat()) * 100).toInt()
    }

    private fun startPlay() {
        isPlaying = true
        listener?.onStart()
        itemView.ivPlay.isSelected = isPlaying
    }

    /**
     * Unlike startPlay this is public, so a call from outside also fires onPause on the listener.
     */
    fun pausePlay() {
        isPlaying = false
        listener?.onPause()
        itemView.ivPlay.isSelected = isPlaying
    }

    fun stopPlay() {
        isPlaying = false
        listener?.onStop()
        itemView.ivPlay.isSelected = isPlaying
    }

    /**
     * Only one listener is held; a second call replaces the first.
     */
    fun setOnPlayListener(listener: PlayListener) {
        this.listener = listener
    }
}
