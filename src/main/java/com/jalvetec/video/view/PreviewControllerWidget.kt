/*
 * Wraps a preview view with two sets of controls, chosen by showType: a slice layout with a
 * progress bar and time text, or a music layout with a seek bar and a play button. Setting
 * showType calls updateView, which switches layouts and rebinds the preview's click, time and
 * state listeners for that mode, each call replacing the listeners set before. In music mode, taps
 * and seek-bar drags show the controls, and timerController hides them after
 * CONTROLLER_SHOW_DURATION unless cancelController drops the pending hide first. Preview state
 * changes swap the play icon and are passed to the listener from setOnStateChangeListener. The
 * starting template is set at once and preloaded after the first layout pass.
 */
package com.jalvetec.video.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.SeekBar

import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.executor.ExecutorServiceManager
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.widget_preview_controller_layout.view.*

import java.util.concurrent.TimeUnit

class PreviewControllerWidget @JvmOverloads constructor(context: Context,
                                                        attrs: AttributeSet? = null,
                                                        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        const val SHOW_RECORD_TYPE = 0
        const val SHOW_MUSIC_TYPE = 1
    }

    /**
     * The initializer assigns the backing field directly, so the setter and updateView do not run
     * at construction; no mode listeners exist until showType is assigned, resetPreview is called,
     * or updateInfo posts updateView after loading a new template.
     */
    var showType = SHOW_MUSIC_TYPE
        /**
         * @param value SHOW_RECORD_TYPE、SHOW_MUSIC_TYPE
         */
        set(value) {
            field = value
            updateView()
        }

    private var stateChangeListener: ((Int) -> Unit)? = null

    private var controllerDisposable: Disposable? = null

    var onClickPalyListener: (() -> Unit)? = null

    var lastTime = 0L

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_preview_controller_layout, this)
        preview.setTemplateModel(SceneEntitySetMgr.mTemplateModel)
        preview.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // onGlobalLayout fires on every layout pass, so the listener removes
                        // itself first and the preload runs only once.
                        preview.getViewTreeObserver().removeOnGlobalLayoutListener(this)

                        // The preload starts on the shared executor, and the invalidate callback
                        // runs on the io scheduler, not the main thread.
                        ExecutorServiceManager.newInstance().commonExecutor.execute {
                            preview.internalPreLoad(0)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(Schedulers.io())
                                    .subscribe {
                                        preview.initiativeInvalidate()
                                    }
                        }

                    }

                })

    }

    /**
     * 根据传入的showType刷新View的显示
     */
    private fun updateView() {
        // A value other than the two constants matches neither branch, so layouts and listeners
        // stay as they were.
        when (showType) {
            SHOW_RECORD_TYPE -> {
                slice_layout.setVisible(true)
                music_layout.setVisible(false)
                updateRecordView()
            }

            SHOW_MUSIC_TYPE -> {
                slice_layout.setVisible(false)
                music_layout.setVisible(true)
                updateMusicView()
            }
        }
    }

    private fun toTimeStr(timeMs: Int): String {

        val format =
                { t: Int ->
                    if (t < 10) {
                        "0$t"
                    } else {
                        "$t"
                    }
                }
        // Whole seconds are split into minutes and seconds, each padded to two digits: 125000 ms
        // gives 125 s and "02:05". Minutes are not capped at 60, so 3700000 ms gives "61:40".
        val listTime = timeMs / 1000
        return "${format(listTime / 60)}:${format(listTime % 60)}"
    }

    /**
     * 针对录屏编辑的更新
     */
    private fun updateRecordView() {
        preview.setOnClickListener {
            // State 2 makes a tap pause and any other state makes it start. The hide scheduled
            // next does nothing while showType is SHOW_RECORD_TYPE, because hideController checks
            // the mode when it fires.
            if (preview.state != 2) {
                preview.start()
            } else {
                preview.pause()
            }
            timerController()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        tv_slice_duration.round(4f, Color.parseColor("#55000000"))
        // Max and text take the duration at the time updateView runs. A later change in duration
        // shows only after updateView runs again.
        sliceProgressBar.max = preview.duration
        sliceProgressBar.progress = preview.time
        tv_slice_duration.text = "${getS(R.string.zero_time)}/${toTimeStr(preview.duration)}"
        preview.onTimeUpdate {
            JalvetecLogger.d(it.toString())
            sliceProgressBar.progress = it
            tv_slice_duration.text = "${toTimeStr(it)}/${toTimeStr(preview.duration)}"
        }
        preview.setOnStateChangeListener {
            when (it) {
                2 -> {
                    iv_center_play.setImageResource(R.drawable.ic_pause_small)
                }

                3, 4 -> {
                    iv_center_play.setImageResource(R.drawable.ic_play_small)
                }
            }
            stateChangeListener?.invoke(it)
        }
    }

    fun updateInfo() {
        // The template is reloaded only when its hashCode differs from the one the preview
        // recorded. Loading runs off the UI thread, and updateView is posted because it touches
        // views.
        if (SceneEntitySetMgr.mTemplateModel.hashCode() != preview.lastHaseCode) {

            ExecutorServiceManager.newInstance().commonExecutor.execute {
                preview.setTemplateModel(SceneEntitySetMgr.mTemplateModel)
                preview.seek(100)
                post { updateView() }
                preview.internalPreLoad(100).subscribe {
                    preview.initiativeInvalidate()
                }
            }

        }

        // The play icon follows the current state whether or not a reload started above.
        when (preview.state) {
            2 -> {
                iv_play.setImageResource(R.drawable.ic_pause_small)
            }

            1, 3, 4 -> {
                iv_play.setImageResource(R.drawable.ic_play_small)
            }
        }
    }

    private fun updateMusicView() {
        preview.setOnClickListener {

            // The music layout's visibility acts as a toggle. If visible, the pending hide is
            // dropped and the controls hide now. If hidden, they show and a new hide is scheduled.
            if (music_layout.visibility == View.VISIBLE) {
                cancelController()
                hideController()
            } else {
                timerController()
                showController()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        seekBar.setDuration(preview.duration)
        seekBar.setTime(preview.time)
        preview.onTimeUpdate {
            seekBar.setTime(it)
        }

        preview.setOnStateChangeListener {
            when (it) {
                2 -> {
                    iv_play.setImageResource(R.drawable.ic_pause_small)
                }

                1, 3, 4 -> {
                    iv_play.setImageResource(R.drawable.ic_play_small)
                }
            }
            stateChangeListener?.invoke(it)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Holds the preview state from the start of a drag, so releasing resumes playback only
            // if it was 2 before the pause.
            var lastState = 0

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress changes with fromUser false are ignored, so only drags seek the
                // preview.
                if (fromUser) {
                    preview.seek(progress)
                }
            }

            // The pending hide is dropped so the controls stay up for the whole drag, and playback
            // pauses while seeking.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                cancelController()
                showController()
                lastState = preview.state
                preview.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (lastState == 2) {
                    preview.start()
                }
                timerController()
                SensorsDataAutoTrackHelper.trackViewOnClick(seekBar)
            }

        })

        iv_play.setOnClickListener {
            if (preview.state != 2) {
                // The click callback fires only on the start branch, not on pause.
                onClickPalyListener?.invoke()
                preview.start()
            } else {
                preview.pause()
            }
            timerController()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    fun addOnClickPlayListener(listener: (() -> Unit)?) {
        onClickPalyListener = listener
    }

    fun cancelPreview() {
        preview.cancelPreview()
    }

    /**
     * Delay in milliseconds between the last interaction and the controls hiding.
     */
    private val CONTROLLER_SHOW_DURATION = 3500L
    private fun showController() {
        if (showType == SHOW_MUSIC_TYPE) {
            music_layout.setVisible(true)
        }
    }

    private fun cancelController() {
        // The field is cleared only when the disposable was still live. An already disposed one
        // stays stored until the next timerController overwrites it.
        controllerDisposable?.run {
            if (!isDisposed) {
                dispose()
                controllerDisposable = null
            }
        }
    }

    private fun hideController() {
        if (showType == SHOW_MUSIC_TYPE) {
            music_layout.setVisible(false)
        }
    }

    private fun timerController() {
        lastTime = System.currentTimeMillis()
        cancelController()
        // A single item delayed by CONTROLLER_SHOW_DURATION is observed on the main thread, so
        // hideController changes views on the UI thread. Cancelling first keeps at most one hide
        // pending, so each interaction restarts the full delay.
        controllerDisposable = Observable.just("")
                .delay(CONTROLLER_SHOW_DURATION, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideController()
                }, {

                })
    }

    fun updateVolume() {
        preview.updateVolume()
    }

    fun updateSound() {
        preview.updateSound()
    }

    /**
     * Controls hide right away and any pending hide is dropped, so no timer outlives the start.
     */
    fun startPreview() {
        preview.start()
        hideController()
        cancelController()
    }

    /**
     * Unlike resetPreview, this does not call updateView, so bar maxima, time text and listeners
     * keep their earlier values.
     */
    fun reset() {
        preview.reset()
    }

    fun resetPreview() {
        preview.reset()
        updateView()
    }

    fun pausePreview() {
        preview.pause()
    }

    /**
     * 设置播放状态发生变化时回调
     */
    fun setOnStateChangeListener(playStateChange: (Int) -> Unit) {
        stateChangeListener = playStateChange
    }
}
