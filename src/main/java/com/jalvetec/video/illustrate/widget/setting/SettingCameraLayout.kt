/*
 * Camera settings panel built from one inflated layout. It wires lens and preview-mode radio
 * buttons, on/off toggles for a virtual background, and a three-column grid of background choices.
 * Its state lives in mLensValue, mPreviewMode, isVirtualBg, mVirtualBgUrl and mVirtualBgUrlIndex.
 * A user click or a background pick updates that state and sends all of it through onCameraChange.
 * The public set* methods sync the views from outside without calling the listener.
 */
package com.jalvetec.video.illustrate.widget.setting

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.VirtualBgBean
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.VirtualBgAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class SettingCameraLayout @JvmOverloads constructor(
    context: Context,
    private val iRecordSettingChangeListener: IRecordSettingChangeListener,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Inflated with a null parent, so the root's own layout params are not used; init adds it with
     * MATCH_PARENT in both directions.
     */
    private val itemView =
        LayoutInflater.from(context).inflate(R.layout.layout_setting_camera, null, false)

    private var mLensValue: Int = 1 //默认前置摄像
    /**
     * setPreviewMode checks the rgCamera child at index mode - 1, so mode 2 checks the second
     * child.
     */
    private var mPreviewMode: Int = 2 //默认大屏

    private var isVip = false
    private var isVirtualBg = false
    private var mVirtualBgUrl: String? = null
    /**
     * Index of the chosen background in the adapter; it starts at 1, the second of the two seed
     * items.
     */
    private var mVirtualBgUrlIndex = 1
    private lateinit var mAdapter: VirtualBgAdapter

    init {
        addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Forwards every vertical scroll offset, not only the moment the view reaches the top.
        itemView.findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            iRecordSettingChangeListener.onScrollToTop(scrollY)
        }

        itemView.findViewById<AppCompatRadioButton>(R.id.rbtFrontLens).apply {
            setOnClickListener(this@SettingCameraLayout)
        }

        itemView.findViewById<AppCompatRadioButton>(R.id.rbtRearLens).apply {
            setOnClickListener(this@SettingCameraLayout)
        }

        itemView.findViewById<AppCompatRadioButton>(R.id.rbtImgText).apply {
            setOnClickListener(this@SettingCameraLayout)
        }

        itemView.findViewById<AppCompatRadioButton>(R.id.rbtFullCameraImgText).apply {
            setOnClickListener(this@SettingCameraLayout)
        }

        itemView.findViewById<AppCompatRadioButton>(R.id.rbtSmallCameraImgText).apply {
            setOnClickListener(this@SettingCameraLayout)
            // The small-camera mode button is visible only when the stored develop_status flag is
            // true or the account is a developer.
            val isDeveloper = isShowDevOpt()
            setVisible(this, isDeveloper)
        }


        itemView.findViewById<AppCompatRadioButton>(R.id.rbtFullCamera).apply {
            setOnClickListener(this@SettingCameraLayout)
        }

        // The initial selection shows the background as off, which matches isVirtualBg = false.
        itemView.findViewById<TextView>(R.id.tvVirtualClose).apply {
            isSelected = true
        }

        itemView.findViewById<TextView>(R.id.tvVirtualOpen).apply {
            isSelected = false
        }

        itemView.findViewById<TextView>(R.id.tvVirtualClose).apply {
            setOnClickListener(this@SettingCameraLayout)
        }

        itemView.findViewById<TextView>(R.id.tvVirtualOpen).apply {
            setOnClickListener(this@SettingCameraLayout)
        }

        // The adapter is built while isVirtualBg is still false. The first callback asks the host
        // for VIP; the second handles a background pick.
        mAdapter = VirtualBgAdapter(context, isVirtualBg, {
            iRecordSettingChangeListener.onVipOpen()
        }, { bean: VirtualBgBean, index: Int ->
            mVirtualBgUrl = if (!bean.isAdd) bean.url else mVirtualBgUrl
            mVirtualBgUrlIndex = index
            iRecordSettingChangeListener.onCameraChange(
                mLensValue,
                mPreviewMode,
                isVirtualBg,
                mVirtualBgUrl,
                mVirtualBgUrlIndex,
                bean.isAdd
            )
        })

        itemView.findViewById<RecyclerView>(R.id.rcvVirtualBg).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = mAdapter
        }

        // Two seed entries with empty URLs go in before setVirtualBgData adds a fetched list.
        mAdapter.addData(
            mutableListOf(
                VirtualBgBean("", null, null, null, false, true),
                VirtualBgBean("", null, null, null, true, false)
            )
        )
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Because of the early return, calling again with the same lens does nothing. Any value other
     * than 1 or 2 leaves both radios unchecked.
     */
    fun setLens(lens: Int = 1) {
        if (mLensValue == lens) {
            return
        }
        mLensValue = lens
        itemView.findViewById<AppCompatRadioButton>(R.id.rbtFrontLens).apply {
            isChecked = mLensValue == 1
        }

        itemView.findViewById<AppCompatRadioButton>(R.id.rbtRearLens).apply {
            isChecked = mLensValue == 2
        }
    }

    fun setPreviewMode(previewMode: Int) {
        if (this.mPreviewMode == previewMode) {
            return
        }
        this.mPreviewMode = previewMode

        // For mode 3, only index 2 becomes checked and every other child is cleared. A child that
        // is not an AppCompatRadioButton would make the cast throw.
        itemView.findViewById<RadioGroup>(R.id.rgCamera).apply {
            this.children.forEachIndexed { index, view ->
                (view as AppCompatRadioButton).apply {
                    isChecked = (index == mPreviewMode - 1)
                }
            }
        }
    }

    /**
     * Does the same view and adapter update as the toggle branch of onClick, but never calls the
     * listener.
     */
    fun setIsVirtualBg(isVirtualBg: Boolean = false) {
        if (this.isVirtualBg == isVirtualBg) {
            return
        }
        this.isVirtualBg = isVirtualBg
        itemView.findViewById<TextView>(R.id.tvVirtualClose).apply {
            isSelected = !this@SettingCameraLayout.isVirtualBg
        }

        itemView.findViewById<TextView>(R.id.tvVirtualOpen).apply {
            isSelected = this@SettingCameraLayout.isVirtualBg
        }

        mAdapter.isVirtualBg = this.isVirtualBg
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Only stores the URL without refreshing any view; the next onCameraChange carries it.
     */
    fun setVirtualBg(virtualBgUrl: String? = null) {
        mVirtualBgUrl = virtualBgUrl
    }

    fun setVirtualBgIndex(selectedIndex: Int) {
        // The guard compares itemCount with the stored index, not with selectedIndex. With only
        // the two seed items and index 1, 2 > 1 passes.
        if (mAdapter.itemCount > mVirtualBgUrlIndex) {
            mVirtualBgUrlIndex = selectedIndex
            mAdapter.setSelectedIndex(selectedIndex)
        }
    }

    fun setCustomizeVirtualBg(url: String) {
        mAdapter.setCustomizeVirtualBg(url)
    }

    fun setVirtualBgData(list: List<VirtualBgBean>) {
        mAdapter.addData(list)
        mAdapter.notifyDataSetChanged()
    }


    /**
     * Every lens, preview and toggle click updates its field and then reports the full state.
     */
    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.rbtFrontLens -> mLensValue = 1
            R.id.rbtRearLens -> mLensValue = 2
            R.id.rbtFullCamera -> mPreviewMode = 1
            R.id.rbtFullCameraImgText -> mPreviewMode = 2
            R.id.rbtSmallCameraImgText -> mPreviewMode = 3
            R.id.rbtImgText -> mPreviewMode = 4
            R.id.tvVirtualClose, R.id.tvVirtualOpen -> {
                val virtualBg = v?.id == R.id.tvVirtualOpen
                // Clicking the toggle that is already selected records the click and returns
                // before the listener runs, so onCameraChange is not sent again.
                if (virtualBg == this.isVirtualBg) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v)
                    return
                }

                this.isVirtualBg = virtualBg
                itemView.findViewById<TextView>(R.id.tvVirtualClose).apply {
                    isSelected = !this@SettingCameraLayout.isVirtualBg
                }

                itemView.findViewById<TextView>(R.id.tvVirtualOpen).apply {
                    isSelected = this@SettingCameraLayout.isVirtualBg
                }

                mAdapter.isVirtualBg = this.isVirtualBg
                mAdapter.notifyDataSetChanged()
            }
        }

        // uploadVirtualBg is left out here, so it is false; only adapter picks can send true.
        iRecordSettingChangeListener.onCameraChange(
            mLensValue,
            mPreviewMode,
            isVirtualBg,
            mVirtualBgUrl,
            mVirtualBgUrlIndex
        )
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * isVip is stored here, and the adapter gets its own copy.
     */
    fun setVip(isVip: Boolean) {
        this.isVip = isVip
        mAdapter.setVip(isVip)
    }

    /**
     * True if the local develop_status preference is set or AccountUtils reports a developer
     * account.
     */
    private fun isShowDevOpt(): Boolean {
        val isOpen = SPUtils.getBoolean("develop_status", false)
        return isOpen || AccountUtils.isDeveloper()
    }

}
