/*
 * Provides a recording control panel that keeps its own start, pause and stop state and reports
 * changes through a RecordListener. The pause button runs a small state machine based on
 * isRecording and isPausing, and the finish button stops recording. While recording, an endless
 * ValueAnimator makes the recording tip blink. Pausing freezes the blink, and stopping cancels it.
 * showOperationBtn and hideOperationBtn switch between two layouts: a centered panel with buttons,
 * and a compact corner badge. Both read the view's layoutParams as ConstraintLayout params, so the
 * view must already be attached to a ConstraintLayout parent.
 */
package com.jalvetec.video.illustrate.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.kotlin.view.setVisibleOrInvisible
import com.jalvetec.laihuabase.utils.getTimeFormatSecond
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.layout_illustrate_record.view.*
import kotlin.math.roundToInt

class IllustrateRecordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
    ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    interface RecordListener {
        fun onStart()
        fun onPause()
        fun onResume()
        fun onStop()
    }

    private val itemView: View
    private var listener: RecordListener? = null
    private val mValueAnimation: ValueAnimator
    private var isPausing = false
    private var isRecording = false
    /**
     * Holds the last value given to setRecordTime. stopRecord sets it back to zero.
     */
    private var mTime = 0L
    init {
        itemView = LayoutInflater.from(context).inflate(R.layout.layout_illustrate_record, null, false)
        // The animator runs from 0 to 2 once per second and repeats forever. The tip is hidden
        // while the value is 0 and shown at 1 or 2, so it blinks once per cycle.
        mValueAnimation = ValueAnimator.ofInt(0,2)
        addView(itemView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        itemView.findViewById<ImageView>(R.id.ivRecordPause).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.ivRecordFinish).setOnClickListener(this)

        mValueAnimation.duration = 1000
        mValueAnimation.repeatCount = ValueAnimator.INFINITE
        mValueAnimation.addUpdateListener { valueAnimator: ValueAnimator ->
            val value = valueAnimator.animatedValue as Int
            itemView.vRecordingTips.setVisibleOrInvisible(value >= 1)
        }
        mValueAnimation.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animator: Animator) {
            }

            // Cancelling an Animator also calls onAnimationEnd, so after stopRecord or onRelease
            // the tip is left visible rather than stuck hidden.
            override fun onAnimationEnd(animator: Animator) {
                itemView.vRecordingTips.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
    }

    /**
     * On the pause button, the first tap starts recording and the next tap pauses it. A tap while
     * paused only calls listener.onResume. The flags and the animation stay paused until
     * resumeRecord is called.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivRecordPause -> {
                if(!isRecording){
                    startRecord()
                }else if(!isPausing){
                    pauseRecord()
                }else{
                    listener?.onResume()
                }
            }
            R.id.ivRecordFinish -> {
                stopRecord()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    fun showOperationBtn() {
        val params = layoutParams as LayoutParams
        // Tying both horizontal edges to the parent centers the panel at the bottom, 87 dp above
        // the bottom edge.
        params.leftToLeft = LayoutParams.PARENT_ID
        params.rightToRight = LayoutParams.PARENT_ID
        params.bottomToBottom = LayoutParams.PARENT_ID
        params.setMargins(0, 0, 0, (87f * Utils.getApplication().resources.displayMetrics.density).roundToInt())
        layoutParams = params

        itemView.vBg.background = null
        itemView.ivRecordPause.visibility = View.VISIBLE
        itemView.ivRecordFinish.visibility = View.VISIBLE
    }

    fun hideOperationBtn() {
        val params = layoutParams as LayoutParams
        // Unsetting the left anchor pins the badge to the bottom-right corner, 22 dp in from each
        // edge.
        params.leftToLeft = LayoutParams.UNSET
        params.rightToRight = LayoutParams.PARENT_ID
        params.bottomToBottom = LayoutParams.PARENT_ID
        params.setMargins(0, 0, (22f * Utils.getApplication().resources.displayMetrics.density).roundToInt(), (22f * Utils.getApplication().resources.displayMetrics.density).roundToInt())
        layoutParams = params

        // The background is black with a 0x4D alpha, which is about 30 percent opacity.
        itemView.vBg.round(4f, Color.parseColor("#4D000000"))
        itemView.ivRecordPause.visibility = View.GONE
        itemView.ivRecordFinish.visibility = View.GONE
    }

    fun startRecord(){
        isRecording = true
        isPausing = false
        // The pause button shows its selected state only while paused.
        itemView.ivRecordPause.isSelected = isPausing
        // start() restarts the blink from the beginning. This also applies after a stop, because
        // cancel() ended the previous run.
        mValueAnimation.start()
        listener?.onStart()
    }

    fun pauseRecord(){
        isRecording = true
        isPausing = true
        itemView.ivRecordPause.isSelected = isPausing
        // pause() freezes the tip in whatever visibility it had at that moment.
        mValueAnimation.pause()
        listener?.onPause()
    }

    /**
     * Unlike the other state changes, resuming does not call the listener. The onResume callback
     * comes only from onClick.
     */
    fun resumeRecord(){
        isRecording = true
        isPausing = false
        itemView.ivRecordPause.isSelected = isPausing
        mValueAnimation.resume()
    }

    /**
     * The pause button's selected state is left as it was. startRecord clears it on the next
     * start.
     */
    fun stopRecord(){
        mTime = 0
        isRecording = false
        isPausing = false
        mValueAnimation.cancel()
        listener?.onStop()
    }

    fun setRecordTime(time: Long){
        mTime = time
        // The time is formatted by getTimeFormatSecond and placed into the recording_time string
        // resource.
        itemView.tvRecordTime.text = String.format(R.string.recording_time.getS(), time.getTimeFormatSecond())
    }

    fun setOnRecordListener(listener: RecordListener){
        this.listener = listener
    }

    /**
     * Stops the blink without calling listener.onStop and without changing the recording flags.
     */
    fun onRelease(){
        mValueAnimation.cancel()
    }
}
