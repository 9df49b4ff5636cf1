/*
 * Keeps a growing list of items loaded page by page: loadData asks the observable for the current
 * page, appends the results to dataList, advances pageIndex while more items remain and reports
 * through the callbacks.
 */
package com.jalvetec.video.creation.video.music

import com.jalvetec.laihuabase.model.Page
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class PageManager<T>(
    private val observable: (Int, Int) -> Observable<Page<T>>,
    private val pageNum: Int,
    private val firstPage: Int = pageNum,
    private val finishLoad: (Boolean) -> Unit,
    private val onDataUpdate: (List<T>, Boolean) -> Unit,
    private val onError: (Throwable) -> Unit = {}
) {

    var pageIndex: Int = 1

    val dataList: ArrayList<T> by lazy { arrayListOf<T>() }

    fun clear() {
        pageIndex = 1
        dataList.clear()
    }

    fun loadData(refresh: Boolean): Disposable {
        if (refresh)
            pageIndex = 1
        return observable(pageIndex, pageNum)
            .schedule()
            .doFinally {
                // Runs after both success and error, so the refresh or load-more indicator always
                // ends.
                finishLoad(refresh)
            }
            .subscribe({
                val loadAllDataFinished: Boolean
                // Compares the item count covered up to this page with total. For example, with
                // pageNum 10 and total 25, pages 1 and 2 give 10 and 20, so pageIndex advances;
                // page 3 gives 30 and marks all items loaded.
                if (firstPage + (pageIndex - 1) * pageNum >= it.total) {
                    loadAllDataFinished = true
                } else {
                    pageIndex++
                    loadAllDataFinished = false
                }
                if (refresh) {
                    dataList.clear()
                }
                JalvetecLogger.d("loadAllDataFinished = ${loadAllDataFinished}")
                dataList.addAll(it.data)
                onDataUpdate(dataList, loadAllDataFinished)
            }) {
                JalvetecLogger.e(it, "load data error")
                onError(it)
            }
    }

}
