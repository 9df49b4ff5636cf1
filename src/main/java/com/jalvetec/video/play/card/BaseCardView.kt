/*
 * Base class for video card views, which are inflated into this FrameLayout. Construction
 * registers the view with RxBus, inflates the layout from getResId and then calls initLayout.
 * Because this runs in the superclass init, subclass property initializers have not run yet when
 * initLayout is called. onDestroy is the teardown step: it records play time, unregisters from
 * RxBus and disposes every subscription added through addDisposable.
 */
package com.jalvetec.video.play.card

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.jalvetec.business.data.UserInfo
import com.jalvetec.laihuabase.rxbus2.RxBus

import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.Serializable

/**
 * 卡片视图必须继承该类，添加公共方法和属性
 */
abstract class BaseCardView(context: Context) : FrameLayout(context) {

    /**
     * Once onDestroy disposes this composite, RxJava disposes anything added to it afterwards
     * right away.
     */
    protected var mCompositeDisposable = CompositeDisposable()

    init {
        initView()
    }

    private fun initView() {
        RxBus.getDefault().register(this)
        // Passing a null parent means the layout_* attributes on the inflated root are ignored, so
        // addView gives it default FrameLayout params.
        addView(LayoutInflater.from(context).inflate(getResId(), null, false))
        initLayout()
    }

    protected fun addDisposable(d: Disposable) {
        mCompositeDisposable.add(d)
    }

    /**
     * trackPlayTime runs before unregistering and disposing, so an override can still rely on live
     * subscriptions.
     */
    open fun onDestroy(playTime: Int = 0) {
        trackPlayTime(playTime)
        RxBus.getDefault().unregister(this)
        mCompositeDisposable.dispose()
    }

    abstract fun getResId(): Int

    abstract fun initLayout()

    abstract fun loadData(data: Serializable): Completable

    open fun interceptBack(): Boolean {
        return false
    }

    /**
     * 获取视频地址
     */
    abstract fun getVideoUrl(): String?

    abstract fun getCoverUrl(): String?

    /**
     * 视频作者信息
     */
    abstract fun getUserInfo(): UserInfo?

    /**
     * 获取视频标题
     */
    abstract fun getTitle(): String?

    /**
     * 对应的videoId
     */
    abstract fun getVideoId(): String?

    /**
     * 是否支持全屏播放
     */
    open fun getShowFullBtn(): Boolean {
        return true
    }

    /**
     * 记录播放进度
     */
    open fun trackPlayTime(playTime: Int = 0) {}

}
