/*
 * Loads paged list data for a view: the first page replaces the stored result, and each later page
 * is appended to it. loadData and doLoadData cancel any running requests and then fetch page one
 * through the subclass's getApiDataSrc. loadMore zips the stored result with the next page's
 * request and merges the two lists. A one-second timer is connected when a first-page request is
 * subscribed, so the loading indicator appears only for slow requests. Subscriptions are
 * registered through addDisposable, and the view is told of success, empty, failure or network
 * errors.
 */
package com.jalvetec.laihuabase.base

import android.util.Log

import com.google.gson.JsonParseException
import com.jalvetec.framework.utils.DataUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.removeAtSafe
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.observables.ConnectableObservable

import java.util.concurrent.TimeUnit

/**
 * loadView may be null; every view callback goes through a safe call, so with no view the data is
 * still loaded and stored.
 */
abstract class SimpleLoadPresenter<D>(protected val loadView: IBaseLoadView<D>? = null) : BasePresenter() {//泛型代表分页数据中包含的单条item数据
    private var loadDisposable: Disposable? = null//第一页数据加载Disposable
    private var loadMoreDisposable: Disposable? = null//加载更多数据Disposable
    private var loadingDisposable: Disposable? = null//显示loading Disposable

    /**
     * Null before the first success and after clearData; loadMore reads it and then replaces it
     * with the merged result.
     */
    private var mData: ResultData<ArrayList<D>>? = null//当前保存的数据
    /**
     * Zero or less means nothing has loaded yet; processDataSuccess sets it on each first-page
     * success and clearData resets it.
     */
    private var dataLoadedTimestamp: Long = 0
    /**
     * True when onCreate started a load, so the next onPageVisibleToUser skips one duplicate load.
     */
    private var isOnCreate = false
    /**
     * Remembered so later loadMore requests use the same force flag as the first page.
     */
    private var mIsForceUpdate: Boolean = false//是否强制刷新
    private var isNeedLoadAutoData: Boolean = false

    // 延时1秒后显示loading，在数据请求订阅时连接
    private val loadingPublisher: ConnectableObservable<Long> by lazy {
        // publish makes the timer wait for connect(), which doLoadData calls when the data request
        // is subscribed.
        Observable.timer(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    addDisposable(disposable)
                    // Kept so the data request's completion callback can dispose the timer and
                    // stop the indicator from appearing after a fast response.
                    loadingDisposable = disposable
                }
                .doOnNext { toShowLoading() }
                .publish()
    }

    /**
     * Counts pages already shown; it grows only after a load-more success and is reset by
     * getPageIndex(false).
     */
    private var curPage: Int = 0//当前的页码,从1开始
    protected open var numDataOfPage: Int = 0//每页数据量大小

    init {
        TAG = "SimpleLoadPresenter"
        isNeedLoadAutoData = true
        curPage = 1
        numDataOfPage = 10
    }

    /**
     * 是否需要加载分页数据
     *
     * @return
     */
    protected open fun isNeedLoadPageData(): Boolean {
        // By default only an empty presenter loads; override to reload each time the page becomes
        // visible.
        return isFirstLoadData
    }

    /**
     * 数据请求接口
     *
     * @param isForceNet 是否强制从网络请求
     * @param isLoadMore 是否是加载更多请求
     * @return DataBuilder
     */
    protected abstract fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<D>>>

    /**
     * 说明是否是初始状态数据(即从未加载过数据)
     *
     */
    private val isFirstLoadData: Boolean
        get() = dataLoadedTimestamp <= 0


    /**
     * 是否正在加载数据
     *
     * @return
     */
    private val isPageDataLoading: Boolean
        get() = loadDisposable != null && !loadDisposable!!.isDisposed

    //是否正在加载更多数据
    private val isMoreDataLoading: Boolean
        get() = loadMoreDisposable != null && !loadMoreDisposable!!.isDisposed

    /**
     * 加载更多数据有两种方案 1、网络回调数据累计到之前 2、单纯显示本次回调数据
     *
     * @return 各页数据整合方法
     */
    private val moreDataMerger: BiFunction<ResultData<ArrayList<D>>, ResultData<ArrayList<D>>, ResultData<ArrayList<D>>>
        get() = BiFunction { curData, moreData ->
            DataUtils.addAll(curData.data, moreData.data)
            // curData's list is extended in place and the same object is returned, so mData keeps
            // its identity across loadMore.
            curData
        }

    fun setIsNeedAutoLoadData(isNeed: Boolean): SimpleLoadPresenter<D> {
        isNeedLoadAutoData = isNeed
        return this
    }

    fun onCreate() {
        // Returns whether a request was actually started.
        isOnCreate = loadData(false)
    }


    /**
     * @param isForceUpdate true为强制刷新
     *
     */
    fun loadData(isForceUpdate: Boolean): Boolean {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("loadData isForce : $isForceUpdate")
        // Reads as force || (!loading && needed), so a forced load ignores a request that is
        // already running.
        return if (isForceUpdate || !isPageDataLoading && isNeedLoadPageData()) {
            doLoadData(isForceUpdate)
        } else false

    }

    fun doLoadData(isForceUpdate: Boolean): Boolean {
        Log.d(TAG, "doLoadData: $isForceUpdate")
        if (isForceUpdate) {
            loadView?.onRefreshFinish()
        }

        // The throttle is skipped for forced loads, so a pull-to-refresh is never dropped.
        if (!isForceUpdate && mTooFastChecker.isTooFast()) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("loadPageData isTooFast")
            return false
        }
        // Cancelling first keeps a response from an older request from overwriting the new page.
        stopLoading()
        stopLoadMore()
        mIsForceUpdate = isForceUpdate
        val observable = getApiDataSrc(isForceUpdate, false)
                .buildScheduler()
                .doOnSubscribe { loadingDisposable = loadingPublisher.connect() }
        loadDisposable = observable.callBack({ data ->
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("load onLoadSucceed : ")
            processDataSuccess(data)
        }, { throwable -> processLoadFailed(throwable) }, {
            // Disposing the loading timer here keeps the delayed indicator from showing after the
            // data has arrived.
            loadDisposable?.dispose()
            loadingDisposable?.dispose()
            mTooFastChecker.cancel()
            loadView?.hideLoading()
            loadView?.onRefreshFinish()
        }, true)
        loadDisposable?.apply { addDisposable(this) }
        return true
    }

    /**
     * Returns true only when a request was started; success and failed apply to this call only.
     */
    fun loadMore(success: ((ResultData<ArrayList<D>>) -> Unit)? = null, failed: ((Throwable) -> Unit)? = null): Boolean {
        if (!hasMoreData()) {
            loadView?.noLoadMore()
            return false
        }
        // Only one first-page or load-more request may run at a time.
        if (isPageDataLoading || isMoreDataLoading) {
            loadView?.finishLoadMore(true)
            return false
        }
        if (mTooFastChecker.isTooFast()) {
            loadView?.finishLoadMore(true)
            return false
        }
        val oldData = mData
        // With no first page stored, there is nothing to append to, so loading more is treated as
        // finished.
        if (oldData == null) {
            //开始加载下一页，当前页数据没有加载时，认为已经加载到底部了，结束加载
            loadView?.finishLoadMore(true)
            return false
        }
        //当前页数数加一,不能提前加，需要在本地数据加载成功后
        val observable = Observable.just(oldData)
                .zipWith(getApiDataSrc(mIsForceUpdate, true).buildScheduler()
                        , moreDataMerger)
        loadMoreDisposable = observable.callBack({ data ->
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("loadMore onLoadSucceed : ")
            mData = data
            // Incremented only on success, so after a failure getPageIndex(true) asks for the same
            // page again.
            curPage++
            onPageDataUpdated(data, mIsForceUpdate, true)
            success?.invoke(data)
            loadView?.finishLoadMore(true)
        }, {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("loadMore onLoadFailed : $it")
            failed?.invoke(it)
            loadView?.finishLoadMore(false)
        }, {
            loadMoreDisposable?.dispose()
            mTooFastChecker.cancel()
        }, true)

        loadMoreDisposable?.apply { addDisposable(this) }
        return true
    }


    /**
     * 异常代表加载逻辑异常，而不是获取数据的接口反馈
     */
    protected open fun processLoadFailed(e: Throwable) {
        JalvetecLogger.t(TAG)
        JalvetecLogger.e("Load failed ${e.localizedMessage}")
        if (e is ApiException) {
            // An empty-result API error shows the empty state instead of a failure.
            if (e.isEmptyException)
                loadView?.showEmpty()
            else
                loadView?.showLoadFailed()
        } else if (e is JsonParseException) {
            loadView?.showLoadFailed()
        } else {
            loadView?.showNetError()
        }
    }

    /**
     * Hook to adjust or filter data before showPage; called for both first pages and appended
     * pages.
     */
    protected open fun handleDataBeforeShow(pageData: ResultData<ArrayList<D>>, isByForceUpdate: Boolean, isLoadMore: Boolean) {}

    protected fun processDataSuccess(d: ResultData<ArrayList<D>>) {
        mData = d
        onPageDataUpdated(d, mIsForceUpdate, false)
        // Set after showing, so isFirstLoadData turns false only once a first page has succeeded.
        dataLoadedTimestamp = System.currentTimeMillis()
    }

    fun onPageVisibleToUser() {
        if (isOnCreate) {
            isOnCreate = false
            return
        }
        loadData(false)
    }

    fun onPageInvisibleToUser() {
        stopLoading()
        stopLoadMore()
    }

    fun toShowLoading() {
        loadView?.showLoading()
    }

    private fun onPageDataUpdated(pageData: ResultData<ArrayList<D>>, isByForceUpdate: Boolean, isLoadMore: Boolean) {
        handleDataBeforeShow(pageData, isByForceUpdate, isLoadMore)
        loadView?.showPage(pageData)
    }

    /**
     * 停止加载
     */
    private fun stopLoading() {
        if (!isPageDataLoading) {
            return
        }
        // Hides the indicator before removing the subscription so it is not left on screen.
        loadView?.hideLoading()
        loadDisposable?.apply { remove(this) }
    }

    /**
     * @return 是否还有更多页面数据可加载
     */
    private fun hasMoreData(): Boolean {
        val scuData = mData ?: return false
        // Rounds up; for example, total 25 with 10 per page gives mod 1 and pageCount 3. total 20
        // gives 2, and total 0 gives 0, so there is no more data.
        val mod = if (scuData.total % numDataOfPage == 0) 0 else 1
        val pageCount = scuData.total / numDataOfPage + mod
        // For example, with pageCount 3, curPage 1 and 2 allow more; after the second load-more
        // success curPage is 3 and this returns false.
        return curPage < pageCount
    }

    /**
     * Subclasses use it to build requests; asking for the first page also resets curPage to 1.
     */
    protected fun getPageIndex(isLoadMore: Boolean): Int {
        return if (isLoadMore) {
            curPage + 1
        } else {
            curPage = 1
            1
        }
    }
    /**
     * 停止加载更多
     */
    private fun stopLoadMore() {
        if (!isMoreDataLoading) {
            return
        }
        loadView?.finishLoadMore(true)
        loadMoreDisposable?.apply { remove(this) }
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("stopLoadMore : ")
    }

    private fun clearData() {
        mData = null
        // A non-positive timestamp makes isFirstLoadData true again, so the next loadData fetches
        // anew.
        dataLoadedTimestamp = FkConstants.NEGATIVE_ONE_NUM.toLong()
    }

    fun hasData(): Boolean {
        // False when nothing has been stored or the list is not valid.
        return mData?.data.isValid
    }

    fun removeDataAt(pos: Int) {
        mData?.let {
            if (it.data.isValid) {
                // Removes from the stored list only; the view is not refreshed here.
                it.data.removeAtSafe(pos)
            }
        }
    }

    override fun dropView() {
        super.dropView()
        // Stored data is dropped with the view, so a later view starts from an empty state.
        clearData()
    }
}
