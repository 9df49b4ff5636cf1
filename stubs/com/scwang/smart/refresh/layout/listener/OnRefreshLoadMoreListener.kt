// Stand-in for SmartRefreshLayout's combined refresh and load-more listener.
package com.scwang.smart.refresh.layout.listener

interface OnRefreshLoadMoreListener : OnRefreshListener, OnLoadMoreListener
