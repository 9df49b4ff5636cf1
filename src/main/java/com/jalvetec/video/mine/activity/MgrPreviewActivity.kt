/*
 * Shows a swipeable, zoomable full-screen preview of the image sources passed in the starting
 * Intent. initView reads the start index and the string list from the Intent, wires the back
 * button and installs PreviewAdapter, which reads that same shared list field. A page-change
 * listener keeps curPos in step with the pager. onPostCreate then jumps the pager to curPos, so
 * the Intent must already have been read by then. Leaving returns RESULT_OK and plays a custom
 * exit animation.
 */
package com.jalvetec.video.mine.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.DecodeFormat
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.function.clickSelect
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.imgselector.widget.photoview.PhotoView
import com.jalvetec.kotlin.view.setVisible
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection
import com.jalvetec.xlog.JalvetecLogger
import kotlinx.android.synthetic.main.activity_manager_preview.*

class MgrPreviewActivity : BaseVMActivity<EmptyViewModel>() {

    // Index of the visible page; seeded from the "manager_preview_pos" extra (default 0), then
    // overwritten on every page selection.
    private var curPos: Int = 0

    companion object {
        const val KEY_DATA_LIST = "KEY_DATA_LIST"
    }

    // Image sources the adapter pages through; null when the Intent lacks KEY_DATA_LIST, in which
    // case getCount reports zero pages.
    private var sCurPreviewData: ArrayList<String>? = null

    private val adapter: PreviewAdapter by lazy {
        PreviewAdapter()
    }

    // Inner so that pages can read sCurPreviewData and call toggleTop on the enclosing activity.
    private inner class PreviewAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return if (sCurPreviewData.isNullOrEmpty()) 0 else sCurPreviewData!!.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
            container.removeView(o as View)
        }

        /**
         * Inflates a new page on every call and loads entry [position] with ARGB_8888 decoding,
         * using the placeholder drawable in both slots. The returned root view is the key that
         * isViewFromObject matches and destroyItem removes.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val contentView = LayoutInflater.from(container.context)
                    .inflate(R.layout.picture_image_preview, container, false)
            val photoView = contentView.findViewById<PhotoView>(R.id.preview_image)
            val data = sCurPreviewData!![position]
            loadImage(this@MgrPreviewActivity, data, photoView, R.drawable.ic_placeholder,
                    R.drawable.ic_placeholder, option = {it.format(DecodeFormat.PREFER_ARGB_8888)})
            photoView.setOnViewTapListener { view, x, y ->
                toggleTop()
            }
            container.addView(contentView, 0)
            return contentView
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page instead of reusing the
         * current views.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view === o
        }

    }

    override fun initView() {
        ImmersionBar.with(this)
                .titleBarMarginTop(R.id.titleBar)
                .statusBarDarkFont(false)
                .statusBarColor(R.color.black)
                .init()
        curPos = intent.getIntExtra("manager_preview_pos", 0)
        // Must be set before the pager asks for its count, which happens once the adapter is
        // attached a few lines below.
        sCurPreviewData = intent.getStringArrayListExtra(KEY_DATA_LIST)

        img_pic_show_check.clickSelect(R.drawable.iv_tick_normal,R.drawable.iv_tick_selected){

        }
        img_pic_show_back.click {
            onBackPressed()
        }
        cl_top_bar.click {

        }
        // The check and delete controls are hidden, so only the back button acts in this screen.
        img_pic_show_check.setVisible(false)
        img_pic_show_del.setVisible(false)
        manager_preview_viewpager.adapter = adapter
        manager_preview_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            override fun onPageSelected(position: Int) {
                curPos = position
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("onPageSelected $position: ")
                updateSelectStatus(position)
            }
            override fun onPageScrollStateChanged(state: Int) {

            }

        })
    }

    internal fun toggleTop(){

    }

    private fun updateSelectStatus(position: Int){
        val data = sCurPreviewData?.getSafe(position)?:return
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate runs after onCreate, so the adapter from initView is in place; e.g. an
        // extra of 2 opens on the third image.
        manager_preview_viewpager.currentItem = curPos
        updateSelectStatus(curPos)
    }

    // The result is set before super.onBackPressed so it is delivered on finish; calling
    // overridePendingTransition after super replaces the default close animation.
    override fun onBackPressed() {
        setResult(RESULT_OK)
        super.onBackPressed()
        overridePendingTransition(0, R.anim.a3)
    }

    override fun getLayoutResId(): Int = R.layout.activity_manager_preview

    override fun initData() {

    }

    override fun initVM(): EmptyViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)
    }

    override fun initObserve() {

    }
}
