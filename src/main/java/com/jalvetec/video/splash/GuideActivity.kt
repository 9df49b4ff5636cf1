/*
 * Shows a three-page onboarding pager and then opens MainActivity. Each page's image lives in a
 * GuideImageFragment supplied by an inner adapter. The title, description, page indicators and
 * start button belong to the activity, and pageSelectedChange refreshes them whenever the pager
 * reports a selected page. GUIDE_ARRAY drives both the adapter and pageSelectedChange, so its
 * order fixes which image, title and description share a page index. Only the start button leaves
 * the screen, since back presses are swallowed.
 */
package com.jalvetec.video.splash

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.ext.dpInt
import com.jalvetec.video.MainActivity
import com.jalvetec.video.R
import com.jalvetec.video.splash.fragment.GuideImageFragment
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : BaseVMActivity<EmptyViewModel>() {
    // One entry per page. pageSelectedChange and the adapter both index it by pager position, so
    // its size must stay at three to match the hard-coded indices in pageSelectedChange.
    private val GUIDE_ARRAY = arrayListOf(
        GuideBean(R.mipmap.ic_guide_1, R.string.guide_title_1, R.string.guide_desc_1),
        GuideBean(R.mipmap.ic_guide_2, R.string.guide_title_2, R.string.guide_desc_2),
        GuideBean(R.mipmap.ic_guide_3, R.string.guide_title_3, R.string.guide_desc_3)
    )
    override fun initView() {
        ImmersionBar.with(this).transparentStatusBar().init()
        // Called before the adapter is set because the listener fires only on later page changes,
        // so the first page's text and indicators would otherwise stay unset.
        pageSelectedChange(0)
        tvStart.round(22f, R.color.colorThemeLightColor.getResColor())
        vIndicator3.round(3f,Color.parseColor("#d5d5d5"))
        vp.adapter = MyAdapter(supportFragmentManager)
        vp.addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                pageSelectedChange(position)
            }
        })
        tvStart.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // Position 1, for example, widens vIndicator2 to 40dp in the theme color, shrinks the other
    // two to 6dp in the inactive color, and keeps tvStart invisible and unclickable. Only position
    // 2, the last page, reveals it.
    private fun pageSelectedChange(position: Int) {
        if (position==2) {
            tvStart.visibility = View.VISIBLE
            tvStart.isClickable = true
        }
        else {
            tvStart.visibility = View.INVISIBLE
            tvStart.isClickable = false
        }
        vIndicator1.updateLayoutParams<ConstraintLayout.LayoutParams> {
            width = if (position == 0) 40f.dpInt else 6f.dpInt
        }
        vIndicator2.updateLayoutParams<ConstraintLayout.LayoutParams> {
            width = if (position == 1) 40f.dpInt else 6f.dpInt
        }
        vIndicator3.updateLayoutParams<ConstraintLayout.LayoutParams> {
            width = if (position == 2) 40f.dpInt else 6f.dpInt
        }
        vIndicator1.round(3f,if (position == 0 ) R.color.colorThemeLightColor.getResColor() else Color.parseColor("#d5d5d5"))
        vIndicator2.round(3f,if (position == 1) R.color.colorThemeLightColor.getResColor() else Color.parseColor("#d5d5d5"))
        vIndicator3.round(3f,if (position == 2) R.color.colorThemeLightColor.getResColor() else Color.parseColor("#d5d5d5"))
        tvTitle.text = GUIDE_ARRAY[position].title.getS()
        tvDes.text = GUIDE_ARRAY[position].desc.getS()
    }

    private val mFragmentList = arrayListOf<GuideImageFragment>()
    private inner class MyAdapter(mFragmentManager: FragmentManager) : FragmentPagerAdapter(mFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        // Called only when the fragment manager holds no fragment for this position yet. The page
        // image reaches the fragment through its arguments under the key ResId.
        override fun getItem(position: Int): Fragment {
            return GuideImageFragment().apply {
                val data = GUIDE_ARRAY[position]
                val bundle = Bundle()
                bundle.putInt("ResId",data.resId)
                arguments = bundle
            }.also { mFragmentList.add(it) }
        }

        override fun getCount(): Int {
            return GUIDE_ARRAY.size
        }
    }

    private data class GuideBean(val resId:Int,val title:Int,val desc:Int)
    override fun initObserve() {
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_guide
    }

    override fun initData() {
    }

    // The factory from Injection builds the model, scoped to this activity.
    override fun initVM(): EmptyViewModel {
        val factory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, factory).get(EmptyViewModel::class.java)
    }

    // Left empty without calling super, so the back button cannot close the guide.
    override fun onBackPressed() {

    }
}
