// Stand-in for SmartRefreshLayout's RefreshLayout API.
package com.scwang.smart.refresh.layout.api

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * Declares only part of the library's RefreshLayout, which also has setRefreshHeader and
 * setRefreshFooter.
 */
interface RefreshLayout {
    fun setEnableRefresh(enabled: Boolean): RefreshLayout
    fun setEnableLoadMore(enabled: Boolean): RefreshLayout
    fun setOnRefreshListener(listener: OnRefreshListener?): RefreshLayout
    fun setOnLoadMoreListener(listener: OnLoadMoreListener?): RefreshLayout
    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener?): RefreshLayout
    fun autoRefresh(): Boolean
    fun finishRefresh(): RefreshLayout
    fun finishRefresh(delayed: Int): RefreshLayout
    fun finishLoadMore(): RefreshLayout
    fun finishLoadMore(delayed: Int): RefreshLayout
    fun finishLoadMore(success: Boolean): RefreshLayout
    fun finishLoadMore(delayed: Int, success: Boolean, noMoreData: Boolean): RefreshLayout
    fun finishLoadMoreWithNoMoreData(): RefreshLayout
}
