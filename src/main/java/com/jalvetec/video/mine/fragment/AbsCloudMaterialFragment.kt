/*
 * Shows a list of media materials loaded either from a cloud view model or from the device's local
 * media, with the source chosen by the media-type argument. Its settings are read lazily from the
 * fragment arguments. initView creates an operation view model scoped to the host activity, which
 * is shared with sibling fragments, plus two view models scoped to this fragment. initObserve then
 * sends list results into addData and operation codes into the adapter's selection modes. A long
 * click publishes the selector-mode code for the activity's visible media type.
 */
package com.jalvetec.video.mine.fragment

import android.content.Intent
import android.graphics.Color
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.base.AbsListFragment
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.mine.activity.MineCloudMaterialActivity
import com.jalvetec.video.mine.adapter.BaseCloudMaterialAdapter
import com.jalvetec.video.mine.vm.CloudMaterialOperationViewModel
import com.jalvetec.video.mine.vm.CloudMaterialViewModel
import com.jalvetec.video.mine.vm.LocalMediaViewModel
import com.jalvetec.video.vm.Injection
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlin.math.roundToInt

/**
 * Subclasses must supply a BaseCloudMaterialAdapter as mAdapter, because the operation handling
 * casts mAdapter to that type without checking.
 */
abstract class AbsCloudMaterialFragment<VH: RecyclerView.ViewHolder>: AbsListFragment<CloudMaterialViewModel,MediaMaterial,VH>(), BaseCloudMaterialAdapter.OnLongClickListener {

	companion object{
		const val MEDIA_TYPE = "MEDIA_TYPE"
		const val IS_SINGLE = "IS_SINGLE"
		const val SPAN_COUNT = "SPAN_COUNT"
		const val HAS_GIF = "HAS_GIF"
		const val BLACK_MODE = "BLACK_MODE"
		private const val FILE_TYPE_GIF = 34
	}

	/**
	 * Each of these is read once, on first access, and falls back to its default when the key is
	 * absent; arguments!! throws if the fragment has no arguments bundle at all.
	 */
	protected val mMediaType by lazy { arguments!!.getInt(MEDIA_TYPE, 2) }
	protected val isSingle by lazy { arguments!!.getBoolean(IS_SINGLE, false) }
	protected val spanCount by lazy { arguments!!.getInt(SPAN_COUNT, 4) }
	protected val hasGif by lazy { arguments!!.getBoolean(HAS_GIF,true) }
	protected val blackMode by lazy { arguments!!.getBoolean(BLACK_MODE,false) }
	protected lateinit var mOperationViewModel: CloudMaterialOperationViewModel
	private lateinit var mLocalMediaViewModel: LocalMediaViewModel

	val mediaType
	get() = mMediaType

	override fun initView() {
		super.initView()
		// Scoping to the activity lets every fragment in the same activity share one operation
		// stream; initView must run before initObserve because this field is lateinit.
		mOperationViewModel = ViewModelProvider(activity as ViewModelStoreOwner, Injection.provideViewModelFactory()).get(
			CloudMaterialOperationViewModel::class.java)
		mLocalMediaViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(
			LocalMediaViewModel::class.java)

		// only the cloud types (up to 3) load more pages
		mLoadEnable = mMediaType <= 3
		if(blackMode){
			setStateLayoutTextColor(color = Color.parseColor("#99FFFFFF"))
		}
		// For local types 6 and 7, load-more is switched off, so the whole local list comes from
		// one loadData call.
		view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(mLoadEnable)
	}

	override fun initObserve() {
		mViewModel.mUiState.observe(this, Observer {
			if (it.showLoading) {
				showLoadingDialog()
			} else {
				dismissProgressDialog()
			}

			// Only a non-null error runs this block; both refresh and load-more are finished first
			// so their indicators stop either way.
			it.showError?.apply {
				view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
				view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
				// types 2 and 3 need a login, show the login view instead of the error
				if(mMediaType == 2 || mMediaType == 3){
					if(!AccountUtils.hasLogined()){
						showLoginView()
					}else{
						ToastUtils.show(this)
					}
				}else{
					ToastUtils.show(this)
				}

			}
		})
		mViewModel.mMediaMaterialListObserver.observe(this, Observer {
			view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
			view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
			addData(it)
		})

		// first is the media type, second the operation code
		mOperationViewModel.mOperationObserver.observe(this, Observer {
			// Because the operation model is shared, each fragment filters by type; for example,
			// Pair(3, SELECTOR_MODE) reaches only the fragment whose mMediaType is 3.
			if (mMediaType == it.first) {
				when (it.second) {
					BaseCloudMaterialAdapter.SELECTOR_MODE -> {
						// Refresh, and load-more for cloud types, stay off while items are being
						// selected.
						setSmartRefreshLayoutEnable(false)
						(mAdapter as BaseCloudMaterialAdapter<VH>).enterSelectorMode()
					}
					BaseCloudMaterialAdapter.ALL_SELECT -> {
						(mAdapter as BaseCloudMaterialAdapter<VH>).selectAll()
					}
					BaseCloudMaterialAdapter.DELETE_SELECTED_DATA, BaseCloudMaterialAdapter.SAVE_SELECTED_DATA, BaseCloudMaterialAdapter.GET_SELECTED_DATA -> {
						// All three codes take the same path and publish the adapter's current
						// selection on mSelectedDataObserver.
						mOperationViewModel.mSelectedDataObserver.value =
							(mAdapter as BaseCloudMaterialAdapter<VH>).getSelectedData()
					}
					BaseCloudMaterialAdapter.NORMAL_MODE_AND_UPDATE_DATA -> {
						setSmartRefreshLayoutEnable(true)
						(mAdapter as BaseCloudMaterialAdapter<VH>).enterNormalMode()
						// Restarting at page 1 reloads the list from its start after leaving
						// selection mode.
						mPageNum = 1
						loadData()
					}
					else -> {
						setSmartRefreshLayoutEnable(true)
						(mAdapter as BaseCloudMaterialAdapter<VH>).enterNormalMode()
					}
				}
			}
		})

		mLocalMediaViewModel.mUiState.observe(this, Observer {
			if (it.showLoading) {
				showLoadingDialog()
			} else {
				dismissProgressDialog()
			}

			it.showError?.apply {
				ToastUtils.show(this)
			}
		})
		mLocalMediaViewModel.mMediaMaterialListObserver.observe(this, Observer {
			view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
			view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
			addData(it)
		})
	}

	override fun loadData() {
		// 0..3 are cloud types, 6 local images, 7 local videos
		if(mMediaType >= 0 && mMediaType <= 3){
			// The third argument is FILE_TYPE_GIF when hasGif is true and null otherwise, and
			// mPageNum selects the page.
			mViewModel.loadCloudMaterial(mMediaType,mPageNum, if(hasGif) FILE_TYPE_GIF else null)
		}else if(mMediaType == 6){
			mLocalMediaViewModel.loadLocalImg(context!!, hasGif)
		}else if(mMediaType == 7){
			mLocalMediaViewModel.loadLocalVideo(context!!)
		}
	}

	override fun setRcvLayoutParams(recyclerView: RecyclerView) {
		super.setRcvLayoutParams(recyclerView)
		(recyclerView.itemAnimator as SimpleItemAnimator).apply {
			// Turning off change animations means items that update in place are redrawn without a
			// change animation.
			supportsChangeAnimations = false
		}
		// Converts 17 dp of top padding to pixels; for example, density 2.75 gives 46.75, which
		// rounds to 47 px.
		recyclerView.setPadding(0, (Utils.getApplication().resources.displayMetrics.density * 17f).roundToInt(), 0, 0)
	}

	internal fun setSmartRefreshLayoutEnable(enable: Boolean) {
		view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableRefresh(enable)
		// Load-more is only touched for cloud types, so for local types it stays as initView left
		// it.
		if (mMediaType <= 3) {
			view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(enable)
		}
	}


	override fun onLongClick(position: Int) {
		// The pair uses the activity's visible type rather than mMediaType and ignores position;
		// the cast fails if the host is not a MineCloudMaterialActivity.
		mOperationViewModel.mOperationObserver.value =
			Pair((activity as MineCloudMaterialActivity).visibleMediaType,BaseCloudMaterialAdapter.SELECTOR_MODE)
	}

	override fun goLogin() {
		val intent = Intent(activity, LoginActivity::class.java)
		// The login screen receives this label under the "source" extra.
		intent.putExtras(bundleOf("source" to "使用云端素材"))
		startActivity(intent)
	}

	/**
	 * This list view model is scoped to the fragment, unlike the activity-scoped operation model.
	 */
	override fun initVM(): CloudMaterialViewModel {
		return ViewModelProvider(this, Injection.provideViewModelFactory()).get(
			CloudMaterialViewModel::class.java)
	}

}
