/*
 * Shows the draft screen: a list fragment in frameLayout plus three filter tabs (all, from app,
 * from web) and a cloud-backup tip. Clicking a tab leaves exactly one of the three TextViews
 * selected. changeFragmentType then restyles all three and writes the selected tab's platform code
 * into the view model's mIllustrateDraftPlatformObserver. The list fragment gets no direct call
 * from here. The cloud-backup text and icon both open a tips dialog.
 */
package com.jalvetec.video.illustrate.ui

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.jalvetec.business.illusrate.IllustrateDraftBusiness
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.video.R
import com.jalvetec.video.creation.dialog.CloudDraftTipsDialog
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.vm.Injection

class IllustrateDraftFragment : BaseVMFragment<IllustrateDraftViewModel>(), View.OnClickListener {

    /**
     * Order matters: index 0, 1 and 2 are the positions that getDraftPlatform maps to all, app and
     * PC.
     */
    private val mTvList = mutableListOf<TextView>()

    override fun getLayoutResId() = R.layout.fragment_draft

    override fun initView() {
        // The null check stops a second list fragment from being added when the view is rebuilt
        // and the child fragment manager has already restored the first one.
        if (childFragmentManager.findFragmentById(R.id.frameLayout) == null) childFragmentManager.beginTransaction().apply {
            add(R.id.frameLayout, IllustrateDraftListFragment())
            commit()
        }

        requireView().findViewById<TextView>(R.id.tvFromWeb).text = "来自桌面端"

        requireView().findViewById<TextView>(R.id.tvAll).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvFromApp).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvFromWeb).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvAboutCloudBackup).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivAboutCloudBackup).setOnClickListener(this)

        mTvList.add(requireView().findViewById(R.id.tvAll))
        mTvList.add(requireView().findViewById(R.id.tvFromApp))
        mTvList.add(requireView().findViewById(R.id.tvFromWeb))

        // "All" is selected by default, so the view model gets the all-platform code as soon as
        // the view is set up.
        mTvList[0].isSelected = true
        mTvList[1].isSelected = false
        mTvList[2].isSelected = false
        changeFragmentType()
    }

    /**
     * Since exactly one tab is selected at a time, each call writes one platform value to the view
     * model, after the tabs before it have been restyled.
     */
    private fun changeFragmentType() {
        mTvList.forEachIndexed { position, tv ->
            changeTvStatus(position, tv)
        }
    }

    private fun changeTvStatus(position: Int, tv: TextView) {
        if (tv.isSelected) {
            tv.setTextColor(Color.WHITE)
            // The selected tab gets white text on a theme-coloured background rounded to 15.
            tv.round(15.0f, getResColor(R.color.colorThemeLightColor))
            // For example, position 2 selected writes SOOM_DRAFT_PLATFORM_PC.
            mViewModel.mIllustrateDraftPlatformObserver.value = getDraftPlatform(position)
        } else {
            tv.setTextColor(Color.parseColor("#CC323232"))
            tv.round(15.0f, Color.parseColor("#F4F4F4"))
        }
    }

    override fun initData() {
    }

    override fun initObserve() {
    }

    /**
     * The view model is scoped to this fragment and built through the injected factory.
     */
    override fun initVM(): IllustrateDraftViewModel =
        ViewModelProvider(this, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)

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
                // This needs the fragment to be attached, since context is force-unwrapped.
                CloudDraftTipsDialog(context!!).show()
            }
        }
    }

    // Maps the tab position to the draft platform code
    private fun getDraftPlatform(position: Int): Int {
        // Position 0, or any index outside 1 and 2, falls through to SOOM_DRAFT_PLATFORM_ALL.
        return when (position) {
            1 -> {
                IllustrateDraftBusiness.SOOM_DRAFT_PLATFORM_APP
            }
            2 -> {
                IllustrateDraftBusiness.SOOM_DRAFT_PLATFORM_PC
            }
            else -> IllustrateDraftBusiness.SOOM_DRAFT_PLATFORM_ALL
        }
    }
}
