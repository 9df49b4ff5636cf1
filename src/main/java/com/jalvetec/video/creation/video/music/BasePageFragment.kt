/*
 * Drives a paged list screen: subclasses return one page of items from fetchData and bind the
 * shared item list in initView. A PageManager requests the pages, and its callbacks update the
 * refresh layout, the state layout and the RecyclerView found by id. init must run once the view
 * exists, because it registers the listeners, starts an automatic refresh and passes the manager's
 * list to initView. Every request is added to compositeDisposable, which is cleared when the view
 * is destroyed.
 */
package com.jalvetec.video.creation.video.music

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.model.Page
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.video.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

abstract class BasePageFragment<T:Any> : BaseFragment<BasePresenter>() {

    /**
     * Page size passed to PageManager as pageNum. It is read only when pageManager is first
     * created, so a subclass override takes effect.
     */
    open val page = 10

    internal val compositeDisposable = CompositeDisposable()

    /**
     * Created on first use. Every callback calls requireView(), so results must only arrive while
     * the view exists, which is why pending requests are disposed in onDestroyView.
     */
    private val pageManager: PageManager<T> by lazy {
        PageManager(
            observable = { pageIndex, pageNum ->
                fetchData(pageIndex, pageNum)
            },
            pageNum = page,
            finishLoad = {
                if (it) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.finishRefresh(0)
                } else {
                    requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.finishLoadMore(0)
                }
            },
            onDataUpdate = { _, loadAllFinish ->
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore(0, true, loadAllFinish)
                checkData()
                requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyDataSetChanged()
            },
            onError = {
                requireView().findViewById<StateLayout>(R.id.state_layout)?.showNoNetworkView()
            }
        )
    }

    abstract fun fetchData(pageIndex: Int, pageNum: Int): Observable<Page<T>>

    abstract fun initView(data: List<T>)

    private fun checkData() {
        if (pageManager.dataList.isEmpty()){
            requireView().findViewById<StateLayout>(R.id.state_layout).showEmptyView()
        }else{
            requireView().findViewById<StateLayout>(R.id.state_layout).hide()
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            compositeDisposable += pageManager.loadData(true)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            compositeDisposable += pageManager.loadData(false)
        }
        // The listeners are registered first so that this automatic refresh reaches
        // loadData(true).
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
        requireView().findViewById<StateLayout>(R.id.state_layout).setRefreshListener(object : StateLayout.OnViewRefreshListener {
            override fun refreshClick() {
                requireView().findViewById<StateLayout>(R.id.state_layout).showLoadingView()
                compositeDisposable += pageManager.loadData(true)
            }

            override fun loginClick() {
            }
        })
        initView(pageManager.dataList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        compositeDisposable.clear()
    }

}
