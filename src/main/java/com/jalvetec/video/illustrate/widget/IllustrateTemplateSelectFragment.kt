/*
 * Hosts the template selection screen and bridges its fragment-scoped IllustrateTemplateViewModel
 * to the activity-scoped IllustrateOperateViewModel that other screens of the same activity share.
 * UI state and load-finish events from the local model are copied into the shared one. Taps on
 * close and confirm write the shared confirm flag. The shared selection pair can start a download
 * and unzip through the local model. initObserve reads mIllustrateOperateViewModel, which only
 * initView assigns, so it depends on initView having run first.
 */
package com.jalvetec.video.illustrate.widget

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.model.Category
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.video.R
import com.jalvetec.video.illustrate.vm.IllustrateOperateViewModel
import com.jalvetec.video.illustrate.vm.IllustrateTemplateViewModel
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class IllustrateTemplateSelectFragment : BaseVMFragment<IllustrateTemplateViewModel>() {

	/**
	 * Time of the last accepted confirm tap, in ms. It starts at 0, so the first tap always passes
	 * the 500 ms check.
	 */
	private var lastClickTimestamp = 0L
	/**
	 * Obtained from the activity's ViewModelStore, so every fragment of that activity gets the
	 * same instance. Reading it before initView throws.
	 */
	private lateinit var mIllustrateOperateViewModel: IllustrateOperateViewModel

	override fun initView() {
		mIllustrateOperateViewModel = ViewModelProvider(activity as ViewModelStoreOwner, Injection.provideViewModelFactory())
			.get(IllustrateOperateViewModel::class.java)
		// Skipping the add when a child already exists prevents a second list fragment when the
		// child fragment manager has restored the old one after recreation.
		if (childFragmentManager.findFragmentById(R.id.frameLayout) == null) childFragmentManager.beginTransaction().apply {
			add(R.id.frameLayout, IllustrateTemplateListFragment.getInstance())
		}.commit()

		requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
			// The local confirm observer ignores false, so a close tap only reaches observers
			// outside this fragment.
			mIllustrateOperateViewModel.mIllustrateTemplateConfirmObserver.value = false
			SensorsDataAutoTrackHelper.trackViewOnClick(it)
		}

		requireView().findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
			val currentTimeMillis = System.currentTimeMillis()
			// Ignore clicks within 500 ms of the previous one
			if (currentTimeMillis - lastClickTimestamp < 500) {
				// Rejected taps still reach click tracking but leave lastClickTimestamp unchanged.
				// Taps at 1000, 1300 and 1450 ms give accept, reject, reject, and a tap at 1600 is
				// accepted.
				SensorsDataAutoTrackHelper.trackViewOnClick(it)
				return@setOnClickListener
			}
			lastClickTimestamp = currentTimeMillis
			// Confirm is set to true only when the selection pair holds a non-null first element.
			// Otherwise an error toast is shown.
			if (mIllustrateOperateViewModel.mSelectedTemplateIdObserver.value?.first != null) {
				mIllustrateOperateViewModel.mIllustrateTemplateConfirmObserver.value = true
			} else {
				ToastUtils.show("模板数据异常")
			}
			SensorsDataAutoTrackHelper.trackViewOnClick(it)
		}

		// Giving the container a listener makes it clickable, so taps on its empty area are
		// consumed instead of reaching views behind it.
		requireView().findViewById<FrameLayout>(R.id.frameLayout).setOnClickListener {
			SensorsDataAutoTrackHelper.trackViewOnClick(it)
		}
	}

	override fun initData() {
	}

	override fun initObserve() {
		mViewModel.run {
			mUiState.observe(this@IllustrateTemplateSelectFragment, Observer {
				mIllustrateOperateViewModel.mUiState.value = it
			})
			mIllustrateTemplateLoadFinishObserver.observe(this@IllustrateTemplateSelectFragment, Observer {
				mIllustrateOperateViewModel.mIllustrateTemplateLoadFinishObserver.value = it
			})
		}

		// Only a true value acts. A false value never hides the close button again.
		mIllustrateOperateViewModel.mIllustrateTemplateSelectedCloseVisibleObserver.observe(this, Observer {
			if (it) requireView().findViewById<ImageView>(R.id.ivClose).visibility = View.VISIBLE
		})

		mIllustrateOperateViewModel.mIllustrateTemplateConfirmObserver.observe(this, Observer {
			if (it) {
				// The check is repeated because the shared confirm flag can also be set to true
				// from outside this fragment.
				val first = mIllustrateOperateViewModel.mSelectedTemplateIdObserver.value?.first
				if (first != null) {
					StatisHelper.trackEvent("useSoomVideoTemplate", "soomvideo_template_id", first)
				} else {
					ToastUtils.show("模板数据异常")
				}
			}
		})

		mIllustrateOperateViewModel.mSelectedTemplateIdObserver.observe(this, Observer {
			// The pair's second element gates the download. A pair of (id, false) triggers nothing
			// here.
			if (it.second) {
				it.first?.let {
					mViewModel.requestIllustrateTemplateDownloadAndUnzip(it)
				}
			}
		})
	}

	override fun initVM(): IllustrateTemplateViewModel {
		// Scoped to this fragment, unlike the activity-scoped operate model.
		return ViewModelProvider(this, Injection.provideViewModelFactory())
			.get(IllustrateTemplateViewModel::class.java)
	}

	override fun getLayoutResId(): Int {
		return R.layout.fragment_illustrate_template_select
	}

	/**
	 * Creates one list fragment per category. Only the visible page is resumed.
	 */
	private inner class ViewPagerAdapter : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
		private val mData = mutableListOf<IllustrateTemplateListFragment>()
		private val mCategoryList = mutableListOf<Category>()

		fun addData(list: ArrayList<Category>) {
			// Both lists are cleared and refilled together, so an index gives the matching
			// fragment in getItem and the matching category name in getPageTitle.
			mData.clear()
			mCategoryList.clear()
			mCategoryList.addAll(list)
			list.forEach {
				mData.add(IllustrateTemplateListFragment.getInstance(it.id))
			}
		}

		override fun getItem(position: Int): IllustrateTemplateListFragment {
			return mData[position]
		}

		override fun getCount(): Int {
			return mData.size
		}

		override fun getPageTitle(position: Int): String? {
			return mCategoryList[position].name
		}
	}
}
