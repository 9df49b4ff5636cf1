/*
 * Shows a tabbed pager of image and video pickers and returns the one item the user selects to the
 * calling screen. The `INTO_TYPE` extra is read once and chooses between a four-page setup
 * (`ILLUSTRATE_EDIT`) and a two-page setup for every other value; it also sets how many pages stay
 * alive and whether the tip text shows. The ViewModel comes from the shared `Injection` factory.
 * Its operation stream locks or unlocks swiping between pages. Its selection stream ends the
 * screen with `RESULT_OK` and the chosen item.
 */
package com.jalvetec.video.illustrate

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.common.adapter.CommonViewPagerAdapter
import com.jalvetec.laihuabase.widget.ScrollControlViewPager
import com.jalvetec.video.R
import com.jalvetec.video.mine.fragment.CloudVideoPictureFragment
import com.jalvetec.video.mine.vm.CloudMaterialOperationViewModel
import com.jalvetec.video.vm.Injection

/**
 * Launched for a result: callers read the picked item from the `"data"` extra, and the mode it was
 * opened in from `INTO_TYPE`.
 */
class AddImgVideoActivity : BaseVMActivity<CloudMaterialOperationViewModel>() {

    companion object {
        const val INTO_TYPE = "INTO_TYPE"
        const val ILLUSTRATE_EDIT = 1
        const val ILLUSTRATE_VIRTUAL_BG = 2
        // 水印页面
        const val ILLUSTRATE_WATERMARK = 3
        const val ILLUSTRATE_VIRTUAL_BG_NET_URL = 4

        const val CHOOSE_REQUEST_IMG_VIDEO = 515
        const val CHOOSE_REQUEST_ONLY_IMG = 516
    }

    // 1： 列表包含（本地图片、本地视频、云端图片、云端视频）
    // 其他： 列表包含（本地图片、云端图片）
    private val intoType by lazy { intent.getIntExtra(INTO_TYPE, ILLUSTRATE_EDIT) }

    /**
     * Titles for the four-page mode, in the same order as `fragments`, since both lists are handed
     * to the pager adapter together.
     */
    private val tabs by lazy {
        arrayListOf(
            getString(R.string.local_image),
            getString(R.string.local_video),
            getString(R.string.cloud_material_image),
            getString(R.string.cloud_material_video)
        )
    }

    private val tabs2 by lazy {
        arrayListOf(
            getString(R.string.local_image),
            getString(R.string.cloud_material_image)
        )
    }

    /**
     * Each page is created with `isSingle = true`, so each page holds a single-choice list.
     */
    private val fragments by lazy {
        arrayListOf<BaseVMFragment<out BaseViewModel>>(
            CloudVideoPictureFragment.getInstance(6, isSingle = true),
            CloudVideoPictureFragment.getInstance(7, isSingle = true),
            CloudVideoPictureFragment.getInstance(2, isSingle = true),
            CloudVideoPictureFragment.getInstance(3, isSingle = true)
        )
    }

    private val fragments2 by lazy {
        arrayListOf<BaseVMFragment<out BaseViewModel>>(
            CloudVideoPictureFragment.getInstance(6, true, 7, false, true),
            CloudVideoPictureFragment.getInstance(2, true, 7, (intoType != ILLUSTRATE_VIRTUAL_BG && intoType != ILLUSTRATE_WATERMARK), true)
        )
    }

    override fun initVM(): CloudMaterialOperationViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory())
            .get(CloudMaterialOperationViewModel::class.java)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_add_img_video
    }

    override fun initView() {
        ImmersionBar.with(this)
            .titleBar(R.id.clTop)
            .statusBarColor(R.color.colorIllustrateBg)
            .statusBarDarkFont(false)
            .init()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        // The tip is hidden for modes 2 and 3 and shown for 1, 4 and any other value.
        findViewById<TextView>(R.id.tvTips).setVisible(intoType != ILLUSTRATE_VIRTUAL_BG && intoType != ILLUSTRATE_WATERMARK)

    }

    override fun initData() {
        // The limit matches the page count (4 or 2), so no page is destroyed while the user swipes
        // and each keeps its loaded state.
        findViewById<ScrollControlViewPager>(R.id.vp).offscreenPageLimit = if (intoType == ILLUSTRATE_EDIT) 4 else 2
        // Reading `tabs` or `fragments` here is what first builds them, because they are lazy.
        findViewById<ScrollControlViewPager>(R.id.vp).adapter = CommonViewPagerAdapter(supportFragmentManager, if (intoType == ILLUSTRATE_EDIT) tabs else tabs2, if (intoType == ILLUSTRATE_EDIT) fragments else fragments2)
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.vp))
    }

    override fun initObserve() {
        mViewModel.apply {
            // Only the second component of the emitted value is used: 1 re-enables swiping, 2
            // disables it, and any other code is ignored.
            mOperationObserver.observe(this@AddImgVideoActivity, { (_, operation) ->
                when(operation) {
                    1 -> {
                        findViewById<ScrollControlViewPager>(R.id.vp).setScrollEnable(true)
                    }
                    2 -> {
                        findViewById<ScrollControlViewPager>(R.id.vp).setScrollEnable(false)
                    }
                }
            })
            mSelectedDataObserver.observe(this@AddImgVideoActivity, { list ->
                if (list?.isNotEmpty() == true) {
                    // The result reuses the intent that started this screen, so the caller also
                    // gets back any extras it passed in.
                    intent.apply {
                        putExtra("data", list.first())
                        putExtra(INTO_TYPE, intoType)
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            })
        }
    }
}
