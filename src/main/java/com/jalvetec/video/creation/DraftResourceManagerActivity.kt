/*
 * Lists draft resources with their total size, and lets the user delete one resource, clear them
 * all or pull to reload. Clicks set up in initView only call the ViewModel. Results come back
 * through four LiveData streams watched in initObserve, which redraw the size label, the list and
 * the dialogs. A size result and a delete result each ask for the list again, so any change
 * refetches it.
 */
package com.jalvetec.video.creation

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.video.R
import com.jalvetec.video.creation.adapter.DraftResourceAdapter
import com.jalvetec.video.creation.vm.DraftResourceViewModel
import com.jalvetec.video.vm.Injection
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class DraftResourceManagerActivity : BaseVMActivity<DraftResourceViewModel>() {

    private lateinit var mAdapter: DraftResourceAdapter

    override fun getLayoutResId(): Int = R.layout.activity_draft_resource_manager

    override fun initView() {
        ImmersionBar.with(this)
            .titleBar(R.id.clTop)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        mAdapter = DraftResourceAdapter(this) {
            // The adapter may report a null item, and that case is ignored instead of sending a
            // delete request.
            mViewModel.requestDeleteDraftResource(it ?: return@DraftResourceAdapter)
        }
        findViewById<RecyclerView>(R.id.rcv).apply {
            adapter = mAdapter
            layoutManager = LinearLayoutManager(this@DraftResourceManagerActivity)
        }
        findViewById<TextView>(R.id.tvCleanResource).setOnClickListener {
            mViewModel.requestDeleteTotalResourceSize()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            refreshData()
        }
    }

    override fun initData() {
        mViewModel.requestTotalResourceSize()
        refreshData()
    }

    private fun refreshData() {
        mViewModel.requestCreativeResourceData()
    }

    override fun initObserve() {
        // While loading is true only the loading dialog is shown; once it is false, both the
        // loading and the progress dialogs are closed. Any error message is toasted in either
        // case.
        mViewModel.mUiState.observe(this, Observer {
            if (it.showLoading){
                showLoadingDialog()
            }else{
                dismissLoadingDialog()
                dismissProgressDialog()
            }
            it.showError?.let { msg ->
                ToastUtils.show(msg)
            }
        })
        mViewModel.mResourceTotalSizeObserver.observe(this, Observer {
            findViewById<TextView>(R.id.tvResourceSize).text = String.format("创作资源:%s", it)
            // A new total also triggers a list fetch, so at start-up the call in initData and this
            // one each request the list.
            refreshData()
        })

        mViewModel.mDraftResourceDataObserver.observe(this, Observer {
            // Stops the pull-to-refresh spinner, then replaces the whole list rather than merging,
            // so removed resources disappear from the rows.
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
            mAdapter.clearData()
            mAdapter.addData(it)
            mAdapter.notifyDataSetChanged()
        })

        mViewModel.mDeleteResourceObserver.observe(this, Observer {
            // After a delete, both the size and the list are requested again; the size result then
            // requests the list once more.
            mViewModel.requestTotalResourceSize()
            refreshData()
        })
    }

    override fun initVM(): DraftResourceViewModel {
        val factory: ViewModelProvider.Factory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, factory).get(DraftResourceViewModel::class.java)
    }
}
