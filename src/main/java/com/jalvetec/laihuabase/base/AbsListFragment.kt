/*
 * Base class for a paged list screen: a RecyclerView inside a SmartRefreshLayout, covered by a
 * StateLayout that shows loading, empty, error and login views. Pull-to-refresh, the retry button
 * and initData all reset the page to the first one, and load-more moves to the next. Each of these
 * calls the subclass's loadData. The subclass is expected to hand results to addData and end the
 * spinners with finishRefreshLoad. addData replaces or appends rows depending on mPageNum, then
 * switches between the empty view and the list.
 */
package com.jalvetec.laihuabase.base

import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import com.android.laihuabase.R
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.fragmet_list_abs.*

const val LIST_DEFAULT_PAGE_NUM = 1

abstract class AbsListFragment<VM: BaseViewModel, T, VH : RecyclerView.ViewHolder>: BaseVMFragment<VM>(){

    /**
     * Page the next loadData call should fetch: refresh resets it to 1 and load-more increments
     * it. addData reads it to decide between replacing and appending rows.
     */
    protected var mPageNum = LIST_DEFAULT_PAGE_NUM
    lateinit var mAdapter: BaseVMAdapter<T, VH>
        protected set
    /**
     * Only gates re-enabling load-more in addData, so a subclass can set it false to keep paging
     * off once load-more has been disabled.
     */
    protected var mLoadEnable = true

    override fun getLayoutResId(): Int {
        return R.layout.fragmet_list_abs
    }

    override fun initView() {
        setRcvLayoutParams(rcv)
        rcv.layoutManager = getLayoutManager()
        mAdapter = getAdapter()
        rcv.adapter = mAdapter
        smartRefreshLayout.setOnRefreshLoadMoreListener(object: OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                mPageNum = LIST_DEFAULT_PAGE_NUM
                loadData()
            }
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is advanced before loadData runs, and nothing here rolls it back if
                // that load fails.
                mPageNum ++
                loadData()
            }

        })

        stateLayout.setRefreshListener(object : StateLayout.OnViewRefreshListener{
            override fun refreshClick() {
                stateLayout.showLoadingView()
                refreshData()
            }
            override fun loginClick() {
                goLogin()
            }

        })

        stateLayout.setGoLookClickListener(object :StateLayout.OnGoLookClickListener{
            override fun goLookClick() {
                goLook()
            }
        })
    }

    override fun initData() {
        refreshData()
    }

    open fun setRcvLayoutParams(recyclerView: RecyclerView){

    }

    open fun goLogin(){

    }

    open fun goLook(){

    }


    protected fun setStateLayoutTextColor(type: Int = StateLayout.STATE_EMPTY, color: Int = Color.BLACK){
        stateLayout.setTipTextColor(type, color)
    }

    /**
     * Resets to the first page behind the loading overlay; initData and the retry button both
     * start here.
     */
    protected fun refreshData(){
        stateLayout.showLoadingView()
        mPageNum = LIST_DEFAULT_PAGE_NUM
        loadData()
    }

    abstract fun loadData()

    abstract fun getAdapter(): BaseVMAdapter<T, VH>

    abstract fun getLayoutManager(): RecyclerView.LayoutManager

    protected fun showError(){
        stateLayout.showErrorView()
    }

    /**
     * A null or empty message falls back to the StateLayout's default empty view.
     */
    open fun showEmpty(msg: String? = null){
        if(msg.isNullOrEmpty()){
            stateLayout.showEmptyView()
        } else {
            stateLayout.showEmptyView(msg)
        }
    }

    open fun showEmpty(msg :String,imgId :Int,goLookMsg :String,visibleGo : Boolean){
        stateLayout.showEmptyView(msg,imgId,goLookMsg,visibleGo)
    }

    open fun showLoginView(msg :String? = null){
        stateLayout.showLoginView(msg)
    }

    /**
     * Both are finished because this one call has to end whichever of refresh or load-more
     * triggered the load.
     */
    protected fun finishRefreshLoad(){
        smartRefreshLayout.finishRefresh()
        smartRefreshLayout.finishLoadMore()
    }

    protected fun addData(list: List<T>){
        // Page 1 means a fresh load. For example, after pages 1 to 3 a pull-to-refresh sets
        // mPageNum to 1, so the new list replaces all earlier rows.
        if(mPageNum == LIST_DEFAULT_PAGE_NUM){
            mAdapter.clearData()
        }
        mAdapter.addData(list)
        mAdapter.notifyDataSetChanged()
        // The check uses the adapter's total count, not the incoming list. An empty later page
        // leaves existing rows visible; only an empty adapter shows the empty view and disables
        // load-more.
        if(mAdapter.itemCount <= 0){
            showEmpty()
            smartRefreshLayout.setEnableLoadMore(false)
        } else {
            stateLayout.hide()
            if(mLoadEnable) {
                smartRefreshLayout.setEnableLoadMore(true)
            }
        }
    }

    protected fun clearAdapterData(){
        mAdapter.clearDataAndNotify()
    }

    protected fun changeRecyclerViewLayoutManager(){
        rcv.layoutManager = getLayoutManager()
    }
}
