/*
 * Callback contract for a view that reflects loading, pull-to-refresh, load-more, empty, error and
 * login-required states, and receives loaded data through showPage.
 */
package com.jalvetec.laihuabase.base

import com.jalvetec.laihuabase.model.ResultData

interface IBaseLoadView<D> {

    /**
     * 开始加载页面
     */
    fun showLoading()

    /**
     * 取消加载页面
     */
    fun hideLoading()

    /**
     * 需要登陆
     */
    fun handleNeedLogin()

    /**
     * 结束上拉刷新
     */
    fun finishLoadMore(success: Boolean)

    /**
     * 结束下拉刷新加载，恢复状态
     */
    fun onRefreshFinish()

    /**
     * 显示网络错误
     */
    fun showNetError()

    /**
     * 数据加载失败
     */
    fun showLoadFailed()

    /**
     * 数据为空
     */
    fun showEmpty()

    /**
     * 没有更多数据
     */
    fun noLoadMore()

    /**
     * Items arrive as a java.util.ArrayList of D wrapped in ResultData.
     */
    fun showPage(resultData : ResultData<java.util.ArrayList<D>>)
}
