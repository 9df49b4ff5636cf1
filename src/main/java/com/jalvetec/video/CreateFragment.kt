/*
 * Builds the create screen: a RecyclerView of fixed section rows followed by a paged find list,
 * with pull-to-refresh and load-more. Three view models feed it. CommonViewModel supplies banners,
 * an activity-scoped IllustrateDraftViewModel supplies recent drafts, loading state and
 * effect-resource results, and FindViewModel supplies the paged list. Every way of starting or
 * reopening a draft goes through requestDraftPermissions, which checks effect resources and
 * runtime permissions first. mPageNum is shared by the load-more listener, refreshData and both
 * find observers, which adjust it and a footer row as results arrive.
 */
package com.jalvetec.video

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.business.home.HomeWrapBean
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.AppConfig
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.effect.base.ByteDanceEffectProxy
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.find.vm.FindViewModel
import com.jalvetec.video.home.HomeAdapter
import com.jalvetec.video.illustrate.IllustrateEditActivity
import com.jalvetec.video.illustrate.vm.IllustrateDraftViewModel
import com.jalvetec.video.illustrate.widget.AnimDraftExportDialogFragment
import com.jalvetec.video.illustrate.widget.IllustrateCreativeDialog
import com.jalvetec.video.illustrate.widget.PPTSelectDialogFragment
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.vm.CommonViewModel
import com.jalvetec.video.vm.Injection
import kotlinx.android.synthetic.main.fragment_create.*

class CreateFragment : BaseVMFragment<CommonViewModel>(){

    // Rows handed to mAdapter. It starts with the three section rows added in initView and gains a
    // type-4 footer only while the find list is empty. Those first rows are never removed, so the
    // list is never empty and last() is always defined.
    private val mData = mutableListOf<HomeWrapBean>()
    private lateinit var mAdapter : HomeAdapter
    // Page last requested from FindViewModel. refreshData resets it to 1, load-more increments it
    // before requesting, and a failed request steps it back.
    private var mPageNum = 1

    // Running sum of negated vertical deltas. It is 0 at the top and negative once the list has
    // been scrolled down.
    private var mScrollY = 0

    private lateinit var mFindViewModel: FindViewModel
    internal lateinit var mDraftViewModel: IllustrateDraftViewModel

    override fun initFragmentConfig(config: AppConfig) {
        super.initFragmentConfig(config)
        config.isPermissions = true
    }

    override fun initView() {
        // The first callback starts a new creation with no draft. The second passes the tapped
        // draft so its detail is loaded once permissions are granted.
        mAdapter = HomeAdapter(requireContext(), {
            requestDraftPermissions()
        }, {
            requestDraftPermissions(it)
        })
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rcv.layoutManager = LinearLayoutManager(rcv.context!!)
        rcv.adapter = mAdapter
        mData.add(HomeWrapBean(1))
        mData.add(HomeWrapBean(2))
        mData.add(HomeWrapBean(3))
        mAdapter.addData(mData)
        mAdapter.notifyDataSetChanged()
        // Scoped to the hosting activity rather than this fragment, so the instance is shared with
        // other owners in that activity. initObserve and onResume read it, so it must be assigned
        // here.
        mDraftViewModel = ViewModelProvider(activity as ViewModelStoreOwner, Injection.provideViewModelFactory()).get(IllustrateDraftViewModel::class.java)

        mFindViewModel = ViewModelProvider(this, Injection.provideViewModelFactory()).get(FindViewModel::class.java)

        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: scrolling down 30 px gives dy = 30 and mScrollY = -30, so the top bar
                // becomes opaque. Scrolling back up 30 px returns it to 0 and hides the bar again.
                mScrollY -= dy
                vHomeTop.alpha = if(mScrollY >= 0) 0f else 1f
            }
        })

        smartRefreshLayout.setOnRefreshListener {
            refreshData()
        }

        smartRefreshLayout.setOnLoadMoreListener {
            // If this page fails, the mUiState observer steps mPageNum back. For example, page 3
            // fails, mPageNum returns to 2, and the next load-more requests 3 again.
            mPageNum++
            mFindViewModel.requestFindList(141043,mPageNum)
        }

        // Called without the extra flag that requestDraftPermissions passes, so the init observer
        // shows no toast for this call.
        mDraftViewModel.requestTryInitByteDance(requireContext())

        refreshData()

        ivVip.setOnClickListener {
            // Both branches carry the same source extra, whether the user goes to login or to the
            // VIP center.
            if (!AccountUtils.hasLogined()) {
                toastS(R.string.please_login)
                startActivity(Intent(activity, LoginActivity::class.java).putExtras(bundleOf("source" to "创作页顶部VIP")))
            }else {
                startActivity(Intent(activity, VipCenterActivity::class.java).putExtras(bundleOf("source" to "创作页顶部VIP")))
            }
        }
    }

    override fun initData() {

    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_create
    }

    override fun initVM(): CommonViewModel {
        return ViewModelProvider(this, Injection.provideViewModelFactory()).get(CommonViewModel::class.java)
    }

    // Reads mAdapter and mDraftViewModel, both lateinit and assigned in initView. If initView has
    // not run first, it throws UninitializedPropertyAccessException.
    override fun initObserve() {
        mViewModel.mBannerListObserver.observe(this, Observer {
            mAdapter.setBannerData(it)
        })
        mDraftViewModel.mUiState.observe(this, Observer {
            // Any non-loading state closes both the loading dialog and the progress dialog.
            if(it.showLoading){
                showLoadingDialog(it.msg)
            }else{
                hideLoadingDialog()
                dismissProgressDialog()
            }
            it.showError?.run {
                ToastUtils.show(this)
            }
        })
        mDraftViewModel.mIllustrateDraftListObserver.observe(this, Observer {
            // Trims the posted list in place to its first three drafts, so whoever else holds that
            // list sees the trimmed version too. Five drafts become the first three; three or
            // fewer pass through unchanged.
            if(it.size > 3){
                val newList = mutableListOf<IllustrateDraftEntity>()
                newList.addAll(it.subList(0, 3))
                it.clear()
                it.addAll(newList)
            }
            mAdapter.setIllustrateData(it)
            mAdapter.setUseSkillData( mutableListOf(
                    "巧用手势.玩出花样",
                    "测试操作.样",
                    "演示时“圈出”重点"))
        })
        mDraftViewModel.mInitFinishIntoTypeObserver.observe(this, Observer {
            // The value posted here is forwarded to the editor as KEY_INTO_TYPE.
            startActivity(Intent(activity,IllustrateEditActivity::class.java).putExtras(bundleOf("KEY_INTO_TYPE" to it)))
        })
        mDraftViewModel.mIllustrateDraftModelObserver.observe(this, Observer {
            // Stores the loaded draft's pair in IllustrateModelMgr before asking for resources
            // with argument 2, unlike the 1 passed for a new draft.
            IllustrateModelMgr.setDraftModel(it.first, it.second)
            mDraftViewModel.requestDownloadInitDraftResource(2)
        })
        mDraftViewModel.mByteDanceInitObserver.observe(this, Observer {
            // Shows a toast only when the pair's first value is true; the second value chooses the
            // success or failure message.
            if(it.first){
                if(it.second){
                    toastS(R.string.creating_illustrate_success_and_next_step)
                }else{
                    toastS(R.string.creating_illustrate_failure_and_again)
                }
            }
        })

        mFindViewModel.mUiState.observe(this, Observer {
            smartRefreshLayout.finishRefresh()
            smartRefreshLayout.finishLoadMore()
            // FindViewModel posts this state only when a find-list request fails.
            if(mPageNum > 1) mPageNum--
            it.showError?.run {
                ToastUtils.show(this)
            }
        })
        mFindViewModel.mFindListObserver.observe(this, Observer {
            smartRefreshLayout.finishRefresh()
            smartRefreshLayout.finishLoadMore()
            // An empty page turns load-more off and appends one type-4 footer. The last() check
            // stops a second footer from being added when later empty pages arrive.
            if(it.isEmpty()){
                smartRefreshLayout.setEnableLoadMore(false)
                if(mData.last().type != 4){
                    mData.add(HomeWrapBean(4))
                    mAdapter.clearData()
                    mAdapter.addData(mData)
                    mAdapter.notifyDataSetChanged()
                }
            }else{
                smartRefreshLayout.setEnableLoadMore(true)
                // A non-empty first page, as after a refresh, removes a footer left by an earlier
                // empty result. Later pages leave the rows untouched.
                if(mPageNum == 1 && mData.last().type == 4){
                    mData.removeAt(mData.lastIndex)
                    mAdapter.clearData()
                    mAdapter.addData(mData)
                    mAdapter.notifyDataSetChanged()
                }
            }
            // Called for empty and non-empty results alike, with the page number current at that
            // point.
            mAdapter.setWonderfulCaseData(it,mPageNum)
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads drafts each time the fragment resumes, so the draft section reflects changes
        // made while it was not visible.
        mDraftViewModel.requestIllustrateDraftList(0, 1, 0L)
    }

    // Restarts paging at 1 and reloads banners and the first find page together. Pull-to-refresh
    // and initView both call it.
    private fun refreshData(){
        mPageNum = 1
        mViewModel.requestBanner(2)
        mFindViewModel.requestFindList(pageNum = mPageNum)
    }

    // Choice 1 initialises the model manager and starts resource download with no login check.
    // Choices 2 and 3 send a logged-out user to LoginActivity with a source extra instead of
    // opening the import dialog.
    internal fun showIllustrateCreativeDialog(){
        IllustrateCreativeDialog(requireContext()){
            // 1: new illustrate draft, 2: import PPT, 3: import animation draft
            when(it){
                1 -> {
                    IllustrateModelMgr.init(requireContext())
                    mDraftViewModel.requestDownloadInitDraftResource(1)
                }
                2 -> {
                    if (!AccountUtils.hasLogined()) {
                        toastS(R.string.ppt_need_cloud_x_please_login)
                        startActivity(Intent(activity, LoginActivity::class.java).putExtras(bundleOf("source" to "创作页导入PPT弹窗")))
                    }else {
                        PPTSelectDialogFragment().show(childFragmentManager, TAG)
                    }
                }
                3 -> {
                    if (!AccountUtils.hasLogined()) {
                        toastS("需要同步来画动画草稿，请先登录")
                        startActivity(Intent(activity, LoginActivity::class.java).putExtras(bundleOf("source" to "创作页导入动画草稿弹窗")))
                    }else {
                        AnimDraftExportDialogFragment().show(childFragmentManager, TAG)
                    }
                }
            }
        }.show()
    }

    // With no bean, a successful check opens the creative dialog; with a bean, it requests that
    // draft's detail by id and platform. Nothing happens when mRxPermissions is null.
    @SuppressLint("CheckResult")
    private fun requestDraftPermissions(bean: IllustrateDraftEntity? = null){
        if(ByteDanceEffectProxy.checkResExists()){
            val mRxPermissions = mRxPermissions
            mRxPermissions?.apply {
                request(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).schedule().subscribe { granted ->
                    if (!granted) {
                        // Only the first missing permission is reported, checked in the order
                        // camera, audio, storage, even if several were denied.
                        when {
                            !isGranted(Manifest.permission.CAMERA) -> {
                                ToastUtils.show("无摄像头权限")
                            }
                            !isGranted(Manifest.permission.RECORD_AUDIO) -> {
                                ToastUtils.show("无录音权限")
                            }
                            !isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                                ToastUtils.show("无存储权限")
                            }
                        }
                    } else {
                        bean?.run {
                            mDraftViewModel.requestIllustrateDraftDetail(id, platform)
                        } ?: showIllustrateCreativeDialog()
                    }
                }
            }
        }else{
            // When effect resources are missing, it asks the view model to initialise them with
            // the extra true flag instead. Nothing is opened; the init observer only shows a
            // toast.
            mDraftViewModel.requestTryInitByteDance(requireContext(), true)
        }
    }
}
