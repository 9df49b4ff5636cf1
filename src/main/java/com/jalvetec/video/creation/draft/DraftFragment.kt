/*
 * Draft screen that hosts a draft list child fragment and three filter tabs: all, from app and
 * from web. A tab click marks exactly one tab as selected. changeFragmentType then restyles all
 * three tabs and writes the selected tab's platform code into the view model's
 * mDraftPlatformObserver. The about cloud backup text and icon open the tips dialog, and every
 * click is reported to Sensors analytics.
 */
package com.jalvetec.video.creation.draft

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.video.R
import com.jalvetec.video.creation.dialog.CloudDraftTipsDialog
import com.jalvetec.video.draft.DraftViewModel
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class DraftFragment : BaseVMFragment<DraftViewModel>(), View.OnClickListener {
    /**
     * The tabs are kept in the fixed order all, from app, from web; getDraftPlatform maps this
     * index, so the order must not change.
     */
    private val mTvList = mutableListOf<TextView>()

    override fun initView() {
        // The list fragment is added only when the container is empty, so after recreation the
        // restored child is reused instead of stacking a duplicate.
        if (childFragmentManager.findFragmentById(R.id.frameLayout) == null) childFragmentManager.beginTransaction().let {
            it.add(R.id.frameLayout, DraftListFragment())
            it.commit()
        }
        requireView().run {
            mTvList.add(findViewById<TextView>(R.id.tvAll).apply { setOnClickListener(this@DraftFragment) })
            mTvList.add(findViewById<TextView>(R.id.tvFromApp).apply { setOnClickListener(this@DraftFragment) })
            mTvList.add(findViewById<TextView>(R.id.tvFromWeb).apply { setOnClickListener(this@DraftFragment) })
            findViewById<TextView>(R.id.tvAboutCloudBackup).setOnClickListener(this@DraftFragment)
            findViewById<ImageView>(R.id.ivAboutCloudBackup).setOnClickListener(this@DraftFragment)

            // Starts on the all tab; changeFragmentType then styles the tabs and publishes
            // platform 0.
            mTvList[0].isSelected = true
            mTvList[1].isSelected = false
            mTvList[2].isSelected = false
            changeFragmentType()
        }
    }

    override fun initObserve() {

    }

    override fun initData() {

    }

    override fun initVM(): DraftViewModel =
        ViewModelProvider(this, Injection.provideViewModelFactory()).get(DraftViewModel::class.java)

    override fun getLayoutResId(): Int = R.layout.fragment_draft


    /**
     * The selected tab gets white text on a blue rounded background and publishes its platform
     * code. The others get dimmed text on light gray. Callers select exactly one tab before each
     * call, so each call writes one value.
     */
    private fun changeFragmentType() {
        mTvList.forEachIndexed { i, it ->
            when {
                it.isSelected -> {
                    it.setTextColor(Color.WHITE)
                    it.round(15f, Color.parseColor("#32A5FF"))
                    mViewModel.mDraftPlatformObserver.value = getDraftPlatform(i)
                }
                else -> {
                    it.setTextColor(Color.parseColor("#CC323232"))
                    it.round(15f, Color.parseColor("#F4F4F4"))
                }
            }
        }
    }

    /**
     * Maps a tab index to a platform code and swaps the last two: all is 0, from app is 2 and from
     * web is 1. Any other index falls back to 0.
     */
    private fun getDraftPlatform(i: Int): Int {
        return when (i) {
            0 -> 0
            1 -> 2
            2 -> 1
            else -> 0
        }
    }

    /**
     * If v is null, no branch matches and only the tracking call runs.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvAll -> {
                mTvList[0].isSelected = true
                mTvList[1].isSelected = false
                mTvList[2].isSelected = false
                changeFragmentType()
            }
            R.id.tvFromApp -> {
                mTvList[0].isSelected = false
                mTvList[1].isSelected = true
                mTvList[2].isSelected = false
                changeFragmentType()
            }
            R.id.tvFromWeb -> {
                mTvList[0].isSelected = false
                mTvList[1].isSelected = false
                mTvList[2].isSelected = true
                changeFragmentType()
            }
            R.id.ivAboutCloudBackup, R.id.tvAboutCloudBackup -> {
                // context!! needs the fragment to be attached when the click arrives.
                CloudDraftTipsDialog(context!!).show()
            }
        }
        // Runs after every branch, including clicks whose ids are not listed above.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
