/*
 * Shows a popup with one icon per numeric preview mode and places a marker view over the icon of
 * the current mode. A tap stores the new mode, moves the marker, passes the mode to
 * previewModeListener and closes the popup. The icon for mode 3 is handed the developer check, and
 * that same check widens the popup from 166 to 230 dp.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.pop.BasePopupWindows
import com.jalvetec.video.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlin.math.roundToInt

/**
 * The mode defaults to 4. Assigning previewMode from outside does not move the marker until the
 * next tap.
 */
class IllustrateViewModePopupWindow(
    val context: Context,
    var previewMode: Int = 4,
    private val previewModeListener: (Int) -> Unit
) : BasePopupWindows(context), View.OnClickListener {

    private val itemView = LayoutInflater.from(context).inflate(R.layout.popup_illustrate_view_mode, null)

    init {
        contentView = itemView
        val widthDp = if (isShowDevOpt()) 230f else 166f
        // Converts dp to pixels. At density 2.0, 166 dp gives 332 px, 230 dp gives 460 px, and the
        // 54 dp height gives 108 px.
        width = (widthDp * Utils.getApplication().resources.displayMetrics.density).roundToInt()
        height = (Utils.getApplication().resources.displayMetrics.density * 54f).roundToInt()
        changeSelectedView()
        itemView.findViewById<ImageView>(R.id.ivFullCamera).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.ivCameraImgText).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.ivFullCameraImgText).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.ivFullCameraImgText).setVisible(isShowDevOpt())
        itemView.findViewById<ImageView>(R.id.ivImgText).setOnClickListener(this)
    }

    private fun changeSelectedView() {
        itemView.findViewById<View>(R.id.vSelected).apply {
            // Constraining all four edges to the chosen icon centers the marker on it. Reassigning
            // layoutParams requests a new layout.
            val params = layoutParams as ConstraintLayout.LayoutParams
            params.apply {
                leftToLeft = getSelectedViewId()
                rightToRight = getSelectedViewId()
                topToTop = getSelectedViewId()
                bottomToBottom = getSelectedViewId()
            }
            layoutParams = params
        }
    }

    // Each preview mode (1-4) is marked by the option view it belongs to
    private fun getSelectedViewId(): Int =
        when (previewMode) {
            1 -> R.id.ivImgText
            2 -> R.id.ivCameraImgText
            3 -> R.id.ivFullCameraImgText
            4 -> R.id.ivFullCamera
            else -> 0
        }

    override fun onClick(v: View?) {
        // A null or unknown view leaves the mode unchanged, but the listener still fires and the
        // popup still closes.
        when (v?.id) {
            R.id.ivFullCamera -> previewMode = 4
            R.id.ivCameraImgText -> previewMode = 2
            R.id.ivFullCameraImgText -> previewMode = 3
            R.id.ivImgText -> previewMode = 1
        }
        changeSelectedView()
        previewModeListener.invoke(previewMode)
        dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * The check is re-evaluated on every call, so the stored flag and the account state are read
     * at each use.
     */
    private fun isShowDevOpt(): Boolean = SPUtils.getBoolean("develop_status", false) || AccountUtils.isDeveloper()
}
