/*
 * A settings panel for the recording watermark: the user picks a source (none, the built-in image,
 * or a recent custom image from a grid), one of four corner positions and an opacity, and the
 * panel reports changes through IRecordSettingChangeListener.onWatermarkChange. The state lives in
 * mUrl, mAlpha and mPosition. These are shared by the click handler, the seek bar listener, the
 * grid adapter callback and the public setters. setWatermarkUrl and setWatermarkPosition only sync
 * the widgets and do not notify the listener. A non-VIP user is switched back to the built-in
 * option and onVipOpen is called instead. Recent custom urls persist in SPUtils as one
 * comma-joined string, read once in init and rewritten by setCustomizeWatermarkUrl.
 */
package com.jalvetec.video.illustrate.widget.setting

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.adapter.WatermarkAdapter
import com.jalvetec.video.illustrate.bean.WatermarkBean
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class SettingWatermarkLayout @JvmOverloads constructor(
    context: Context,
    private val iRecordSettingChangeListener: IRecordSettingChangeListener,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Inflated without a parent; the MATCH_PARENT size comes from the addView call in init.
     */
    private val itemView = LayoutInflater.from(context).inflate(R.layout.layout_setting_watermark, null, false)
    private var mUrl: String? = null
    /**
     * Position codes as the widgets map them: 0 left-top, 1 right-top, 2 right-bottom, 3
     * left-bottom.
     */
    private var mPosition: Int = 0
    /**
     * Opacity on a 0..255 scale, shown as a truncated percentage.
     */
    private var mAlpha: Int = 0
    private var isVip: Boolean = false
    private lateinit var mAdapter:WatermarkAdapter

    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            iRecordSettingChangeListener.onScrollToTop(scrollY)
        })
        findViewById<AppCompatRadioButton>(R.id.rbNoWatermark).setOnClickListener(this)
        findViewById<AppCompatRadioButton>(R.id.rbJalveTecWatermark).setOnClickListener(this)
        findViewById<AppCompatRadioButton>(R.id.rbRecentlyUseWatermark).setOnClickListener(this)
        findViewById<AppCompatRadioButton>(R.id.rbPositionLeftTop).setOnClickListener(this)
        findViewById<AppCompatRadioButton>(R.id.rbPositionRightTop).setOnClickListener(this)
        findViewById<AppCompatRadioButton>(R.id.rbPositionLeftBottom).setOnClickListener(this)
        findViewById<AppCompatRadioButton>(R.id.rbPositionRightBottom).setOnClickListener(this)
        // This overlay covers the slider while the user is not VIP (see setVip), so a tap opens
        // the VIP prompt instead of moving the slider.
        findViewById<View>(R.id.vSliderAlpha).setOnClickListener(this)

        findViewById<AppCompatSeekBar>(R.id.sliderAlpha).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The progress is converted to a percentage and truncated: 128 / 255 * 100 =
                // 50.19, shown as "50%".
                findViewById<TextView>(R.id.tvAlpha).text =
                    "${(progress.toFloat() / 255 * 100).toInt()}%"
                mAlpha = progress
                // This also runs when progress is set in code, not only on user drags.
                iRecordSettingChangeListener.onWatermarkChange(mUrl, mAlpha, mPosition)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                SensorsDataAutoTrackHelper.trackViewOnClick(seekBar)
            }

        })

        // The add tile has isAdd true and leaves mUrl unchanged, while isAdd is passed on so the
        // listener can tell the add tile from a real image.
        mAdapter = WatermarkAdapter(context){
            if (!it.isAdd) {
                mUrl = it.url
            }
            iRecordSettingChangeListener.onWatermarkChange(mUrl, mAlpha, mPosition, it.isAdd)
        }
        findViewById<RecyclerView>(R.id.rcvWatermark).apply {
            layoutManager = GridLayoutManager(context,3)
            adapter = mAdapter
        }
        //设置历史水印缓存
        val urlCache = SPUtils.getString("SP_KEY_WATERMARK_URL")
        val imageList = mutableListOf<WatermarkBean>()
        // "".split(",") yields one empty entry, so an empty cache must be skipped here.
        if (urlCache.isNotEmpty()){
            val data = urlCache.split(",")
            // Only the first cached url gets true as the second constructor argument.
            data.forEachIndexed { index, s ->
                imageList.add(WatermarkBean(s, index == 0, false))
            }
        }
        // The trailing entry has a null url and isAdd true.
        imageList.add(WatermarkBean(null, false, true))
        mAdapter.addData(imageList)
        mAdapter.notifyDataSetChanged()
        imageList.clear()

        // Defaults are the built-in image at full opacity; mPosition stays 0 (left-top).
        mUrl = "jalveTecWatermark.jpg"
        mAlpha = 255
    }

    fun setWatermarkUrl(url: String?) {
        // Returns early when the url is unchanged, so the radio buttons and the grid are left
        // alone.
        if (mUrl == url) return

        mUrl = url

        // The index must match the child order of rgWatermark: 0 none, 1 built-in, 2 recent. Every
        // child is cast to a radio button below.
        val checked = when {
            mUrl.isNullOrEmpty() -> 0
            mUrl == "jalveTecWatermark.jpg" -> 1
            else -> {
                mAdapter.setSelectedUrl(mUrl!!)
                2
            }
        }
        itemView.findViewById<RadioGroup>(R.id.rgWatermark).children.forEachIndexed { index, view ->
            (view as AppCompatRadioButton).isChecked = checked == index
        }
        
        // Only the recent option makes the grid visible here; for indices 0 and 1 its visibility
        // is left unchanged.
        if (checked == 2){
            if (itemView.findViewById<RecyclerView>(R.id.rcvWatermark).visibility != View.VISIBLE) {
                itemView.findViewById<RecyclerView>(R.id.rcvWatermark).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Keeps at most two recent urls, newest first. A cache of "a,b" plus c becomes "c,a", a cache
     * of "a" becomes "c,a", and an empty cache becomes "c".
     */
    fun setCustomizeWatermarkUrl(url: String){
        mAdapter.setWatermarkUrl(url)
        val urlCache = SPUtils.getString("SP_KEY_WATERMARK_URL")
        val imageList = mutableListOf<String>()
        imageList.addAll(urlCache.split(","))
        if (imageList.size >= 2){
            SPUtils.putString("SP_KEY_WATERMARK_URL","$url,${imageList[0]}")
        }else{
            SPUtils.putString("SP_KEY_WATERMARK_URL",if (urlCache.isNotEmpty()) "$url,$urlCache" else url)
        }
    }

    fun setWatermarkPosition(position: Int) {
        // Returns early when the position is unchanged, so the radio buttons are not touched.
        if (position == mPosition) return

        mPosition = position
        findViewById<AppCompatRadioButton>(R.id.rbPositionLeftTop).isChecked = mPosition == 0
        findViewById<AppCompatRadioButton>(R.id.rbPositionRightTop).isChecked = mPosition == 1
        // Code 3 is left-bottom and code 2 is right-bottom, matching onClick.
        findViewById<AppCompatRadioButton>(R.id.rbPositionLeftBottom).isChecked = mPosition == 3
        findViewById<AppCompatRadioButton>(R.id.rbPositionRightBottom).isChecked = mPosition == 2
    }

    fun setWatermarkAlpha(alpha: Int = 255) {
        if (mAlpha == alpha) return

        mAlpha = alpha
        // Setting progress fires onProgressChanged when the value differs, and that handler
        // reports the change to the listener.
        findViewById<AppCompatSeekBar>(R.id.sliderAlpha).progress = mAlpha
        findViewById<TextView>(R.id.tvAlpha).text =
            "${(mAlpha.toFloat() / 255 * 100).toInt()}%"
    }

    /**
     * Each branch updates the state and falls through to the single notify at the end. The
     * VIP-gated branches and the overlay return early, so they skip onWatermarkChange.
     */
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.rbNoWatermark -> {
                // A non-VIP user is moved back to the built-in option and mUrl is left as it was.
                if (!isVip) {
                    findViewById<AppCompatRadioButton>(R.id.rbNoWatermark).isChecked = false
                    findViewById<AppCompatRadioButton>(R.id.rbJalveTecWatermark).isChecked = true
                    iRecordSettingChangeListener.onVipOpen()
                     SensorsDataAutoTrackHelper.trackViewOnClick(p0)
                    return
                }
                mUrl = null
                findViewById<RecyclerView>(R.id.rcvWatermark).visibility = View.GONE
            }
            R.id.rbJalveTecWatermark -> {
                mUrl = "jalveTecWatermark.jpg"
                findViewById<RecyclerView>(R.id.rcvWatermark).visibility = View.GONE
            }
            R.id.rbRecentlyUseWatermark -> {
                if (!isVip) {
                    findViewById<AppCompatRadioButton>(R.id.rbRecentlyUseWatermark).isChecked =
                        false
                    findViewById<AppCompatRadioButton>(R.id.rbJalveTecWatermark).isChecked = true
                    iRecordSettingChangeListener.onVipOpen()
                    SensorsDataAutoTrackHelper.trackViewOnClick(p0)
                    return
                }
                // If the adapter has no selection, mUrl keeps its previous value.
                mAdapter.getSelectedUrl()?.apply {
                    mUrl = this
                }
                findViewById<RecyclerView>(R.id.rcvWatermark).visibility = View.VISIBLE
            }
            // The other three position buttons are cleared here by hand so that only one stays
            // checked.
            R.id.rbPositionLeftTop -> {
                findViewById<AppCompatRadioButton>(R.id.rbPositionRightTop).isChecked = false
                findViewById<AppCompatRadioButton>(R.id.rbPositionLeftBottom).isChecked = false
                findViewById<AppCompatRadioButton>(R.id.rbPositionRightBottom).isChecked = false
                mPosition = 0
            }
            R.id.rbPositionRightTop -> {
                findViewById<AppCompatRadioButton>(R.id.rbPositionLeftTop).isChecked = false
                findViewById<AppCompatRadioButton>(R.id.rbPositionLeftBottom).isChecked = false
                findViewById<AppCompatRadioButton>(R.id.rbPositionRightBottom).isChecked = false
                mPosition = 1
            }
            R.id.rbPositionLeftBottom -> {
                findViewById<AppCompatRadioButton>(R.id.rbPositionLeftTop).isChecked = false
                findViewById<AppCompatRadioButton>(R.id.rbPositionRightTop).isChecked = false
                findViewById<AppCompatRadioButton>(R.id.rbPositionRightBottom).isChecked = false
                mPosition = 3
            }
            R.id.rbPositionRightBottom -> {
                findViewById<AppCompatRadioButton>(R.id.rbPositionLeftTop).isChecked = false
                findViewById<AppCompatRadioButton>(R.id.rbPositionRightTop).isChecked = false
                findViewById<AppCompatRadioButton>(R.id.rbPositionLeftBottom).isChecked = false
                mPosition = 2
            }
            R.id.vSliderAlpha -> {
                iRecordSettingChangeListener.onVipOpen()
                SensorsDataAutoTrackHelper.trackViewOnClick(p0)
                return
            }
        }
        iRecordSettingChangeListener.onWatermarkChange(mUrl, mAlpha, mPosition)
        SensorsDataAutoTrackHelper.trackViewOnClick(p0)
    }

    fun setVip(isVip: Boolean) {
        this.isVip = isVip
        // The overlay is shown only for non-VIP users, and it blocks the alpha slider.
        setVisible(findViewById(R.id.vSliderAlpha),!this.isVip)
    }
}
