/*
 * Drives paged list loading for a BaseListView: the view supplies the Observable,
 * provideTransformer adds subscription tracking, the empty-first-page check and threading, and
 * results or errors are routed back to the view's callbacks. More data is assumed only when a
 * result is a full page.
 */
package com.jalvetec.laihuabase.mvp

import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Observable

class BaseListPresenter<D>(var view: BaseListView<D>) : BasePresenter() {

    fun loadData(isLoadMore: Boolean = false, isForce: Boolean = true) {
        view.getObservable(isLoadMore, isForce)
                .compose(provideTransformer(isLoadMore))
                .subscribe({
                    // Example: a list of 30 items gives hasMore true, 29 gives false, and a
                    // non-list result is always false.
                    var hasMore = it is List<*> && it.size == PAGE_COUNT
                    if (!isLoadMore) {
                        view.finishRefresh(hasMore)
                    } else {
                        view.finishLoadmore(hasMore)
                    }
                    view.showContentView()
                    view.loadDataCallback(isLoadMore, it, hasMore)
                },{
                    processException(it, isLoadMore)
                })
    }

    /**
     * Stops whichever indicator was running, refresh or load-more, with hasMore false before
     * choosing a state view.
     */
    private fun processException(throwable: Throwable, isLoadMore: Boolean) {
        JalvetecLogger.t(TAG)
        JalvetecLogger.e("Load Failed ${throwable.localizedMessage}")
        if (isLoadMore) {
            view.finishLoadmore(false)
        } else {
            view.finishRefresh(false)
        }
        // An ApiException flagged empty shows the empty view; any other failure shows the error
        // view when connected and the no-network view otherwise.
        if (throwable is ApiException) {
            if (throwable.isEmptyException()) {
                view.showEmptyView()
            } else {
                view.showErrorView()
            }
        } else if (NetworkUtils.isConnected()) {
            view.showErrorView()
        } else {
            view.showNoNetView()
        }
    }

    companion object {
        const val PAGE_COUNT = 30
    }

    interface BaseListView<D> {
        fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<D>

        fun loadDataCallback(isLoadmore: Boolean, data: D, hasMore: Boolean = true)

        fun finishRefresh(hasMore: Boolean)

        fun finishLoadmore(hasMore: Boolean)

        fun showContentView()

        fun showErrorView()

        fun showNoNetView()

        fun showEmptyView()
    }
}
