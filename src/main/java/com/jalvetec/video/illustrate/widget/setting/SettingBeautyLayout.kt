/*
 * Builds a settings panel for beauty and filter effects: an inflated layout with two open/close
 * toggles, four percent sliders, two preset buttons and a three-column filter grid. User actions
 * update the panel's private state (two switch flags, four slider values and the selected filter
 * type) and then push all of it to IRecordSettingChangeListener.onBeautyChange in one call, so the
 * listener always receives every value together. The public setters sync the panel from outside
 * and return early when nothing changes. Opening either switch is gated by setVip; without VIP the
 * click only calls onVipOpen.
 */
package com.jalvetec.video.illustrate.widget.setting

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.illustrate.effect.v4.model.FilterItem
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.FilterTypeAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class SettingBeautyLayout
@JvmOverloads
constructor(context: Context,
            private val iRecordSettingChangeListener: IRecordSettingChangeListener,
            attrs: AttributeSet? = null,
            defStyleAttrs: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttrs), View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // Inflated with no parent, so the layout's own root params are ignored; init adds it with
    // MATCH_PARENT in both directions instead.
    private val itemView: View = LayoutInflater.from(context).inflate(R.layout.layout_setting_beauty, null, false)

    // Gates opening either switch; changed only through setVip, which also forwards it to the
    // adapter.
    private var isVip = false
    private var isBeautyOpen = false
    private var isFilterOpen = false
    // Slider values in percent, shown as "N%" beside each slider. They start at 60 until a setter,
    // a preset or a slider changes them, and every onBeautyChange call reads all four.
    private var mWebGlowValue = 60
    private var mBeautyWhiteValue = 60
    private var mBigEyeValue = 60
    private var mFaceLiftValue = 60
    // Selected filter type; empty until the adapter callback or setFilterType sets it, and passed
    // to the listener as is.
    private var mFilterType = ""
    private lateinit var mAdapter : FilterTypeAdapter

    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The first lambda is run by the adapter to request VIP; the second receives the chosen
        // filter type, stores it and reports the full state, even while the filter switch is
        // closed.
        mAdapter = FilterTypeAdapter(context, {
            iRecordSettingChangeListener.onVipOpen()
        }, { filterType ->
            mFilterType = filterType
            iRecordSettingChangeListener.onBeautyChange(isBeautyOpen, mWebGlowValue,
                    mBeautyWhiteValue, mBigEyeValue, mFaceLiftValue, isFilterOpen, mFilterType)
        })
        itemView.findViewById<RecyclerView>(R.id.rcvFilter).also {
            (it.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            it.adapter = mAdapter
            it.layoutManager = GridLayoutManager(context, 3)
        }

        itemView.findViewById<AppCompatSeekBar>(R.id.sliderWebGlow).setOnSeekBarChangeListener(this)
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBeautyWhite).setOnSeekBarChangeListener(this)
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBigEye).setOnSeekBarChangeListener(this)
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderFaceLift).setOnSeekBarChangeListener(this)

        itemView.findViewById<AppCompatSeekBar>(R.id.sliderWebGlow).isEnabled = false
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBeautyWhite).isEnabled = false
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBigEye).isEnabled = false
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderFaceLift).isEnabled = false

        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingOne).also {
            it.round(6f, Color.WHITE)
        }

        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingTwo).also {
            it.round(6f, Color.WHITE)
        }

        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingOne).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingTwo).setOnClickListener(this)

        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingOne).isEnabled = false
        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingTwo).isEnabled = false

        // Applies the initial closed state to toggles, sliders, presets and fading before the
        // toggle click handlers are attached.
        changeBeautySwitch()
        itemView.findViewById<TextView>(R.id.tvBeautyClose).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.tvBeautyOpen).setOnClickListener(this)
        changeFilterSwitch()
        itemView.findViewById<TextView>(R.id.tvFilterClose).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.tvFilterOpen).setOnClickListener(this)
    }

    // Each branch handles one control; branches that return early record the click for analytics
    // themselves, because the shared call at the end is skipped on return.
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBeautyClose, R.id.tvBeautyOpen -> {
                val isOpen = view?.id == R.id.tvBeautyOpen
                // Opening without VIP asks the listener for VIP and leaves the state unchanged;
                // closing is never gated.
                if (isOpen && !isVip) {
                    iRecordSettingChangeListener.onVipOpen()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                    return
                }
                // Tapping the side already selected changes nothing and sends no update.
                if (isOpen == isBeautyOpen) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                    return
                }
                isBeautyOpen = isOpen
                changeBeautySwitch()
                iRecordSettingChangeListener.onBeautyChange(isBeautyOpen, mWebGlowValue, mBeautyWhiteValue,
                        mBigEyeValue, mFaceLiftValue, isFilterOpen, mFilterType)
            }
            R.id.tvBeautyRecommendSettingOne -> {
                // Preset one sets 20/40/20/40; the presets are enabled only while beauty is open.
                mWebGlowValue = 20
                mBeautyWhiteValue = 40
                mBigEyeValue = 20
                mFaceLiftValue = 40
                // Setting a slider's progress runs onProgressChanged for each slider whose value
                // actually changes, and each of those also reports to the listener before the call
                // below.
                changeBeautyParams()
                iRecordSettingChangeListener.onBeautyChange(isBeautyOpen, mWebGlowValue, mBeautyWhiteValue,
                        mBigEyeValue, mFaceLiftValue, isFilterOpen, mFilterType)
            }
            R.id.tvBeautyRecommendSettingTwo -> {
                // Preset two sets 40/60/30/60 and is applied the same way as preset one.
                mWebGlowValue = 40
                mBeautyWhiteValue = 60
                mBigEyeValue = 30
                mFaceLiftValue = 60
                changeBeautyParams()
                iRecordSettingChangeListener.onBeautyChange(isBeautyOpen, mWebGlowValue, mBeautyWhiteValue,
                        mBigEyeValue, mFaceLiftValue, isFilterOpen, mFilterType)
            }
            R.id.tvFilterClose, R.id.tvFilterOpen -> {
                val isOpen = view?.id == R.id.tvFilterOpen
                if (isOpen && !isVip) {
                    iRecordSettingChangeListener.onVipOpen()
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                    return
                }
                if (isOpen == isFilterOpen) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(view)
                    return
                }
                isFilterOpen = isOpen
                changeFilterSwitch()
                iRecordSettingChangeListener.onBeautyChange(isBeautyOpen, mWebGlowValue, mBeautyWhiteValue,
                        mBigEyeValue, mFaceLiftValue, isFilterOpen, mFilterType)
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    // Lets the owner sync the switch; it updates only the views and never calls the listener.
    fun setBeautySwitch(isOpen : Boolean) {
        if (isOpen == isBeautyOpen) return
        isBeautyOpen = isOpen
        changeBeautySwitch()
    }

    fun setFilterSwitch(isOpen : Boolean) {
        if (isOpen == isFilterOpen) return
        isFilterOpen = isOpen
        changeFilterSwitch()
    }

    // Stores the value, then moves the slider and label; a changed progress also runs
    // onProgressChanged, which reports the state. Example: setWebGlow(60) on a fresh panel returns
    // at once, since 60 is the default.
    fun setWebGlow(webGlow : Int) {
        if (webGlow == mWebGlowValue) return
        mWebGlowValue = webGlow
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderWebGlow).progress = mWebGlowValue
        itemView.findViewById<TextView>(R.id.tvWebGlowValue).text = "$mWebGlowValue%"
    }

    fun setBeautyWhite(beautyWhite : Int) {
        if (beautyWhite == mBeautyWhiteValue) return
        mBeautyWhiteValue = beautyWhite
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBeautyWhite).progress = mBeautyWhiteValue
        itemView.findViewById<TextView>(R.id.tvBeautyWhiteValue).text = "$mBeautyWhiteValue%"
    }

    fun setBigEye(bigEye : Int) {
        if (bigEye == mBigEyeValue) return
        mBigEyeValue = bigEye
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBigEye).progress = mBigEyeValue
        itemView.findViewById<TextView>(R.id.tvBigEyeValue).text = "$mBigEyeValue%"
    }

    fun setFaceLift(faceLift : Int) {
        if (faceLift == mFaceLiftValue) return
        mFaceLiftValue = faceLift
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderFaceLift).progress = mFaceLiftValue
        itemView.findViewById<TextView>(R.id.tvFaceLiftValue).text = "$mFaceLiftValue%"
    }

    // Replaces the adapter's whole list and redraws every item.
    fun setFilterItemList(list : List<FilterItem>) {
        mAdapter.clearData()
        mAdapter.addData(list)
        mAdapter.notifyDataSetChanged()
    }

    // Skips when unchanged; otherwise the adapter marks the type as selected, and the listener is
    // not called.
    fun setFilterType(filerType: String) {
        if (filerType == mFilterType) return
        mFilterType = filerType
        mAdapter.setSelectedFilterType(filerType)
    }

    // The two toggle views act as a pair through isSelected; sliders and presets take input only
    // while beauty is open.
    private fun changeBeautySwitch() {
        itemView.findViewById<TextView>(R.id.tvBeautyClose).isSelected = !isBeautyOpen
        itemView.findViewById<TextView>(R.id.tvBeautyOpen).isSelected = isBeautyOpen
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderWebGlow).isEnabled = isBeautyOpen
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBeautyWhite).isEnabled = isBeautyOpen
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBigEye).isEnabled = isBeautyOpen
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderFaceLift).isEnabled = isBeautyOpen
        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingOne).isEnabled = isBeautyOpen
        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingTwo).isEnabled = isBeautyOpen
        changeBeautySettingEnable()
    }

    private fun changeBeautySettingEnable() {
        // Open shows the slider rows and presets at full opacity, closed dims them to 0.3; only
        // appearance changes here.
        val alpha = if (isBeautyOpen) 1f else 0.3f
        itemView.findViewById<TextView>(R.id.tvWebGlowKey).alpha = alpha
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderWebGlow).alpha = alpha
        itemView.findViewById<TextView>(R.id.tvWebGlowValue).alpha = alpha

        itemView.findViewById<TextView>(R.id.tvBeautyWhiteKey).alpha = alpha
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBeautyWhite).alpha = alpha
        itemView.findViewById<TextView>(R.id.tvBeautyWhiteValue).alpha = alpha

        itemView.findViewById<TextView>(R.id.tvBigEyeKey).alpha = alpha
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBigEye).alpha = alpha
        itemView.findViewById<TextView>(R.id.tvBigEyeValue).alpha = alpha

        itemView.findViewById<TextView>(R.id.tvFaceLiftKey).alpha = alpha
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderFaceLift).alpha = alpha
        itemView.findViewById<TextView>(R.id.tvFaceLiftValue).alpha = alpha

        val oneAlpha = if (isBeautyOpen) 1f else 0.3f
        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingOne).alpha = alpha
        itemView.findViewById<TextView>(R.id.tvBeautyRecommendSettingTwo).alpha = oneAlpha
    }

    private fun changeFilterSwitch() {
        itemView.findViewById<TextView>(R.id.tvFilterClose).isSelected = !isFilterOpen
        itemView.findViewById<TextView>(R.id.tvFilterOpen).isSelected = isFilterOpen
        // The filter grid is only dimmed when closed, not disabled, so its items can still be
        // picked.
        val alpha = if (isFilterOpen) 1f else 0.3f
        itemView.findViewById<RecyclerView>(R.id.rcvFilter).alpha = alpha
    }

    // Copies the four stored values into the sliders and their labels; callers set the fields
    // first.
    private fun changeBeautyParams() {
        itemView.findViewById<AppCompatSeekBar>(R.id.sliderWebGlow).progress = mWebGlowValue
        itemView.findViewById<TextView>(R.id.tvWebGlowValue).text = "$mWebGlowValue%"

        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBeautyWhite).progress = mBeautyWhiteValue
        itemView.findViewById<TextView>(R.id.tvBeautyWhiteValue).text = "$mBeautyWhiteValue%"

        itemView.findViewById<AppCompatSeekBar>(R.id.sliderBigEye).progress = mBigEyeValue
        itemView.findViewById<TextView>(R.id.tvBigEyeValue).text = "$mBigEyeValue%"

        itemView.findViewById<AppCompatSeekBar>(R.id.sliderFaceLift).progress = mFaceLiftValue
        itemView.findViewById<TextView>(R.id.tvFaceLiftValue).text = "$mFaceLiftValue%"
    }

    // Runs for user drags and for progress set in code, since fromUser is not checked. The
    // slider's id picks the field and label, and the full state is reported after every change.
    override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
        when (seekBar?.id) {
            R.id.sliderWebGlow -> {
                itemView.findViewById<TextView>(R.id.tvWebGlowValue).text = "$value%"
                mWebGlowValue = value
            }
            R.id.sliderBeautyWhite -> {
                itemView.findViewById<TextView>(R.id.tvBeautyWhiteValue).text = "$value%"
                mBeautyWhiteValue = value
            }
            R.id.sliderBigEye -> {
                itemView.findViewById<TextView>(R.id.tvBigEyeValue).text = "$value%"
                mBigEyeValue = value
            }
            R.id.sliderFaceLift -> {
                itemView.findViewById<TextView>(R.id.tvFaceLiftValue).text = "$value%"
                mFaceLiftValue = value
            }
        }
        iRecordSettingChangeListener.onBeautyChange(isBeautyOpen, mWebGlowValue, mBeautyWhiteValue,
                mBigEyeValue, mFaceLiftValue, isFilterOpen, mFilterType)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    // Records one analytics event per drag, when the touch is released.
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        SensorsDataAutoTrackHelper.trackViewOnClick(seekBar)
    }

    // Keeps the panel's and the adapter's VIP gating in step.
    fun setVip(isVip : Boolean) {
        this.isVip = isVip
        this.mAdapter.setVip(isVip)
    }
}
