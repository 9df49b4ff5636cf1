/*
 * Builds an editing panel with two tabs: one picks a frame aspect ratio and a scaling style, the
 * other picks a background colour. The host first calls initFrameBg with a FrameBgBean and a
 * review listener. That call fills both horizontal lists from the bean and marks the entries that
 * match it. Each later tap writes the choice into that same bean and passes it straight to
 * onReviewFrameBg. getOperationData returns the bean, so the host reads every change made so far.
 */
package com.jalvetec.video.vc.widget.operation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.Utils
import com.jalvetec.video.R
import com.jalvetec.video.vc.widget.VideoOperationFunctionLayout
import com.jalvetec.video.vc.widget.listener.IOperationData
import com.jalvetec.video.vc.widget.listener.IVideoOperationReview
import com.jalvetec.video.vc.widget.operation.bean.FrameBgBean
import kotlin.math.roundToInt
import kotlin.Pair

class FrameBgOperationLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), VideoOperationFunctionLayout.IOperationType,
    View.OnClickListener {

    /**
     * Inflated without a parent and attached in init with match_parent on both axes, so the
     * inflated tree fills this layout.
     */
    private val itemView = LayoutInflater.from(context).inflate(R.layout.layout_video_change_frame_bg, null, false)
    private val mTvFrame: TextView = itemView.findViewById(R.id.tvFrame)
    private val mTvBg: TextView = itemView.findViewById(R.id.tvBg)
    private val mRcvFrameScale: RecyclerView = itemView.findViewById(R.id.rcvFrameScale)
    private val mRcvBg: RecyclerView = itemView.findViewById(R.id.rcvBg)

    private val mTvTips: TextView = itemView.findViewById(R.id.tvTips)
    private val mRGroup: RadioGroup = itemView.findViewById(R.id.rGroup)
    private val mRBtnFitXY: AppCompatRadioButton = itemView.findViewById(R.id.rBtnFitXY)
    private val mRBtnEdgeAlignment: AppCompatRadioButton = itemView.findViewById(R.id.rBtnEdgeAlignment)

    /**
     * Both adapters are created in initData, called from init, so they exist before any list is
     * filled.
     */
    private lateinit var mFrameScaleAdapter: AcrobatAdapter<Pair<Int, Int>>
    private lateinit var mBgAdapter: AcrobatAdapter<BgBean>

    /**
     * Both are set only by initFrameBg; a tap or getOperationData before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mFrameBgBean: FrameBgBean
    private lateinit var mIVideoOperationReview: IVideoOperationReview

    /**
     * Shorter side of each ratio preview, in pixels; init sets it to 50dp, e.g. 150 px at density
     * 3.
     */
    var minLength = 0
    var mFrameSelectedPosition = 0
    var mBgSelectedPosition = 0


    init {
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        mTvFrame.isSelected = true
        mTvBg.isSelected = false
        minLength = (Utils.getApplication().resources.displayMetrics.density * 50f).roundToInt()
        mTvFrame.setOnClickListener(this)
        mTvBg.setOnClickListener(this)
        mRBtnFitXY.setOnClickListener(this)
        mRBtnEdgeAlignment.setOnClickListener(this)
        initData()
        // Set after initData so that nothing is highlighted until initFrameBg finds a match;
        // initFrame and initBg only assign on a match, so otherwise the earlier value stays.
        mFrameSelectedPosition = -1
        mBgSelectedPosition = -1
    }

    private fun initData() {
        mFrameScaleAdapter = getFrameScaleAdapter()
        mBgAdapter = getBgAdapter()
        mRcvFrameScale.adapter = mFrameScaleAdapter
        mRcvFrameScale.layoutManager =
            LinearLayoutManager(mRcvFrameScale.context, RecyclerView.HORIZONTAL, false)

        mRcvBg.adapter = mBgAdapter
        mRcvBg.layoutManager = LinearLayoutManager(mRcvBg.context, RecyclerView.HORIZONTAL, false)
    }

    /**
     * Must run before any user interaction; it opens on the frame tab and copies the bean's
     * tiledStyle into the two radio buttons.
     */
    fun initFrameBg(frameBgBean: FrameBgBean, iVideoOperationReview: IVideoOperationReview) {

        mIVideoOperationReview = iVideoOperationReview

        mFrameBgBean = frameBgBean
        initFrame()
        initBg()
        mTvFrame.isSelected = true
        mTvBg.isSelected = false
        showFrame()
        // tiled style: 1 = stretch to fit, 2 = edge alignment
        mRBtnFitXY.isChecked = mFrameBgBean.tiledStyle == FrameBgBean.FIT_XY
        mRBtnEdgeAlignment.isChecked = mFrameBgBean.tiledStyle == FrameBgBean.EDGE_ALIGNMENT
        visibility = View.VISIBLE
    }

    private fun initFrame() {

        val list = mutableListOf<Pair<Int, Int>>()
        // Entry 0 is the original ratio when the bean has one, otherwise the current ratio, so the
        // current value always appears in the list.
        if (mFrameBgBean.originPair != null) {
            list.add(mFrameBgBean.originPair!!)
        } else {
            list.add(mFrameBgBean.pair)
        }
        list.add(Pair(6, 7))
        list.add(Pair(9, 16))
        list.add(Pair(16, 9))
        list.add(Pair(3, 4))
        list.add(Pair(4, 3))
        list.add(Pair(1, 2))
        list.add(Pair(2, 1))
        list.add(Pair(1, 1))
        // Kotlin Pair compares by value, and return@loop stops at the first hit. If the current
        // ratio equals entry 0 and also one of the fixed ratios, entry 0 is the one selected.
        run loop@{
            list.forEachIndexed { index, pair ->
                if (pair == mFrameBgBean.pair) {
                    mFrameSelectedPosition = index
                    return@loop
                }
            }
        }
        mFrameScaleAdapter.setData(list)
        mFrameScaleAdapter.notifyDataSetChanged()
    }

    private fun initBg() {
        mRcvBg.visibility = View.GONE

        val list = mutableListOf<BgBean>()
        list.add(BgBean("黑色", R.drawable.bg_video_bg_black_un_select, "#000000"))
        list.add(BgBean("白色", R.drawable.bg_video_bg_white_un_select, "#ffffff"))
        list.add(BgBean("中国红", R.drawable.bg_video_bg_china_red_un_select, "#d0021b"))
        list.add(BgBean("夕阳黄", R.drawable.bg_video_bg_yellow_un_select, "#f5a623"))
        list.add(BgBean("天空蓝", R.drawable.bg_video_bg_sky_blue_un_select, "#4a90e2"))
        list.add(BgBean("胭脂粉", R.drawable.bg_video_bg_pink_un_select, "#f362a4"))

        // return@forEachIndexed only skips to the next item, so the last match would win; the six
        // colours differ, so at most one matches. The comparison is exact string equality on the
        // hex code.
        list.forEachIndexed { index, bgBean ->
            if (bgBean.color == mFrameBgBean.bgColor) {
                mBgSelectedPosition = index
                return@forEachIndexed
            }
        }
        // No refresh here; showBg calls notifyDataSetChanged when the background tab is opened.
        mBgAdapter.setData((list))
    }

    /**
     * showFrame and showBg toggle the same four views in opposite directions, so exactly one tab's
     * controls are visible.
     */
    private fun showFrame() {
        mRcvFrameScale.visibility = View.VISIBLE
        mTvTips.visibility = View.VISIBLE
        mRGroup.visibility = View.VISIBLE

        mRcvBg.visibility = View.GONE
    }

    private fun showBg() {
        mRcvFrameScale.visibility = View.GONE
        mTvTips.visibility = View.GONE
        mRGroup.visibility = View.GONE

        mRcvBg.visibility = View.VISIBLE
        mBgAdapter.notifyDataSetChanged()
    }

    /**
     * The tab labels only switch the visible panel. The two radio buttons also set tiledStyle and
     * push the bean to the listener at once.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvFrame -> {
                mTvFrame.isSelected = true
                mTvBg.isSelected = false
                showFrame()
            }
            R.id.tvBg -> {
                mTvFrame.isSelected = false
                mTvBg.isSelected = true
                showBg()
            }
            R.id.rBtnFitXY -> {
                mFrameBgBean.tiledStyle = FrameBgBean.FIT_XY
                mIVideoOperationReview.onReviewFrameBg(mFrameBgBean)
            }
            R.id.rBtnEdgeAlignment -> {
                mFrameBgBean.tiledStyle = FrameBgBean.EDGE_ALIGNMENT
                mIVideoOperationReview.onReviewFrameBg(mFrameBgBean)
            }
        }
    }


    /**
     * color holds the hex string that is written to and matched against FrameBgBean.bgColor.
     */
    class BgBean(val colorName: String, val bgResId: Int, val color: String)


    private fun getFrameScaleAdapter(): AcrobatAdapter<Pair<Int, Int>> {
        return AcrobatAdapter<Pair<Int, Int>>({
            itemDSL {
                resId(R.layout.item_video_frame_scale)
                showItem { t, i, itemView ->
                    val tv = itemView.findViewById<TextView>(R.id.tv)
                    // Position 0 gets a fixed label instead of its numbers, because it stands for
                    // the original ratio.
                    tv.text = if (i == 0) "原始" else "${t.first}:${t.second}"
                    var itemWidth: Int
                    var itemHeight: Int
                    // The shorter side gets minLength and the longer side is scaled by the ratio.
                    // With minLength 150, 9:16 gives 150×266, 16:9 gives 266×150 and 1:1 gives
                    // 150×150.
                    if (t.first <= t.second) {
                        itemWidth = minLength
                        itemHeight = (t.second.toFloat() / t.first * minLength).toInt()
                    } else {
                        itemHeight = minLength
                        itemWidth = (t.first.toFloat() / t.second * minLength).toInt()
                    }
                    val iv = itemView.findViewById<ImageView>(R.id.iv)
                    with(iv.layoutParams) {
                        width = itemWidth
                        height = itemHeight
                    }
                    // The text and image are both marked when the position equals
                    // mFrameSelectedPosition; -1 marks nothing.
                    tv.isSelected = i == mFrameSelectedPosition
                    iv.isSelected = i == mFrameSelectedPosition

                    // A tap stores the index and redraws the whole list so the old highlight
                    // clears. It then writes the tapped pair into the bean and sends the bean for
                    // preview.
                    itemView.setOnClickListener {
                        mFrameSelectedPosition = i
                        mFrameScaleAdapter.notifyDataSetChanged()
                        mFrameBgBean.pair = t


                        mIVideoOperationReview.onReviewFrameBg(mFrameBgBean)

                    }
                }
            }
        })
    }

    private fun getBgAdapter(): AcrobatAdapter<BgBean> {
        return AcrobatAdapter({
            itemDSL {
                resId(R.layout.item_video_bg)
                showItem { t, i, itemView ->
                    val tvColorName = itemView.findViewById<TextView>(R.id.tvColorName)
                    tvColorName.text = t.colorName
                    val ivColor = itemView.findViewById<ImageView>(R.id.ivColor)
                    ivColor.setImageResource(t.bgResId)
                    val ivSelected = itemView.findViewById<ImageView>(R.id.ivSelected)
                    // Only the row whose index equals mBgSelectedPosition shows the check image;
                    // -1 hides it on every row.
                    if (i == mBgSelectedPosition) {
                        ivSelected.visibility = View.VISIBLE
                    } else {
                        ivSelected.visibility = View.GONE
                    }

                    // Stores the index, redraws so a single check shows, copies the colour string
                    // into the bean and sends the bean for preview.
                    itemView.setOnClickListener {
                        mBgSelectedPosition = i
                        mBgAdapter.notifyDataSetChanged()
                        mFrameBgBean.bgColor = t.color
                        mIVideoOperationReview.onReviewFrameBg(mFrameBgBean)

                    }
                }
            }
        })
    }

    /**
     * Returns the same bean instance this layout has been mutating, not a snapshot.
     */
    override fun getOperationData(): IOperationData {
        return this.mFrameBgBean
    }

}
