/*
 * Base class for a refreshable list whose loading is driven by a SimpleLoadPresenter instead of a
 * ViewModel. init looks up the views in fragment_refresh_list, builds the presenter through the
 * subclass, wires the adapter and listeners, and finally calls the presenter's onCreate.
 * Pull-to-refresh calls loadData(true), load-more calls loadMore, and the retry button calls
 * loadData(false). The presenter reports back through the IBaseLoadView callbacks implemented
 * here, which switch the StateLayout and finish the refresh or load-more animations. Page
 * visibility changes and onDestroy are forwarded to the presenter.
 */
package com.jalvetec.laihuabase.base

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.laihuabase.R
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

abstract class AbsRefreshFragment<D> : BaseFragment<SimpleLoadPresenter<D>>(), IBaseLoadView<D> {

    protected lateinit var recyclerView: RecyclerView
    protected lateinit var smartRefreshLayout: SmartRefreshLayout
    lateinit var rAdapter: AcrobatAdapter<D>
        protected set
    protected lateinit var rowLongPressedBackground : View
    /**
     * Nullable, so every call on it below goes through ?. and is skipped when the lookup found no
     * state view.
     */
    protected var stateLayout: StateLayout? = null

    override fun init(savedInstanceState: Bundle?) {
        // Created first so that mPresenter is set before the listeners that call it are installed
        // and before onCreate runs at the end of init.
        mPresenter = onCreateLoadPresenter(savedInstanceState)
        // view!! throws unless init runs after the fragment's view exists.
        recyclerView = view!!.findViewById(R.id.recycler_list)
        smartRefreshLayout = view!!.findViewById(R.id.layout_refresh)
        stateLayout = view!!.findViewById(R.id.state_layout)
        rowLongPressedBackground = view!!.findViewById(R.id.row_mask)
        recyclerView.layoutManager = getLayoutManager()
        recyclerView.setHasFixedSize(true)
        rAdapter = getAdapter()
        initRefreshLayout()
        // When the adapter raises its empty event, the StateLayout switches to its empty view.
        rAdapter.setEmptyEvent {
            showEmpty()
        }
        recyclerView.adapter = rAdapter
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        mPresenter.onCreate()
    }

    private fun initRefreshLayout() {
        onInitRefreshLayout()
        onInitStateLayout()

    }

    protected open fun onInitStateLayout(){
        stateLayout?.setBackgroundColor(Color.WHITE)
        stateLayout?.setRefreshListener(object : StateLayout.OnViewRefreshListener {

            override fun refreshClick() {
                // Retry passes false while pull-to-refresh passes true; what the flag changes is
                // decided inside the presenter.
                mPresenter.loadData(false)
            }

            override fun loginClick() {

            }
        })
        stateLayout?.setGoLookClickListener(object :StateLayout.OnGoLookClickListener{
            override fun goLookClick() {
                goLook()
            }
        })
    }
    protected open fun onInitRefreshLayout(){
        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                mPresenter.loadData(true)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                mPresenter.loadMore()
            }
        })
    }

    final override fun getResId(): Int {
        return R.layout.fragment_refresh_list
    }

    abstract fun getLayoutManager(): RecyclerView.LayoutManager

    open fun goLook(){}

    protected abstract fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<D>

    /**
     * Total from the most recent showPage result; it is not derived from the adapter's current
     * rows.
     */
    var mTotal = 0
    protected abstract fun getAdapter(): AcrobatAdapter<D>
    override fun showPage(resultData: ResultData<ArrayList<D>>) {
        mTotal = resultData.total
        rAdapter.setData(resultData.data)
    }

    fun notifyDataChange(){
        rAdapter.notifyDataSetChanged()
    }

    override fun showLoading() {
        stateLayout?.showLoadingView()
    }
    override fun hideLoading() {
        stateLayout?.hide()

    }
    override fun showEmpty() {
        stateLayout?.showEmptyView()
    }
    override fun showLoadFailed() {
        stateLayout?.showErrorView()
    }

    override fun showNetError() {
        stateLayout?.showNoNetworkView()
    }


    override fun onRefreshFinish() {
        smartRefreshLayout.finishRefresh()
    }

    override fun handleNeedLogin() {

    }

    /**
     * Marks the footer as having no more data instead of just ending the current load-more.
     */
    override fun noLoadMore() {
        smartRefreshLayout.finishLoadMoreWithNoMoreData()

    }
    override fun finishLoadMore(success: Boolean) {
        smartRefreshLayout.finishLoadMore(success)
    }

    /**
     * Lets the presenter react each time this page becomes shown or hidden.
     */
    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        if (isVisibleToUser){
            mPresenter.onPageVisibleToUser()
        }else{
            mPresenter.onPageInvisibleToUser()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called after super.onDestroy so the presenter lets go of this view last.
        mPresenter.dropView()
    }

    fun getSimplePresenter(): SimpleLoadPresenter<D> {
        return mPresenter
    }

    /**
     * A negative adapter position, such as -1 for a view no longer bound, is clamped to 0, so
     * callers get the first row's index instead of a negative one.
     */
    protected fun getItemPos(view :View) :Int{
        val pos = recyclerView.getChildAdapterPosition(view)
        return if (pos < 0){
            0
        }else pos
    }

    protected fun getItemData(pos :Int) : D
    = rAdapter.data.getSafe(pos)


    fun getCount() :Int{
        return rAdapter.data.size
    }

    /**
     * Only toggles pull-to-refresh; load-more keeps its own setting.
     */
    fun setCanRefresh(canRefresh : Boolean){
        smartRefreshLayout.setEnableRefresh(canRefresh)
    }
}
