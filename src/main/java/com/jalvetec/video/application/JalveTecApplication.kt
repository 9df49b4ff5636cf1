package com.jalvetec.video.application

import android.app.Application
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.umeng.analytics.AnalyticsConfig
import io.reactivex.schedulers.Schedulers

/**
 * 应用入口：在任何页面之前注入 AppInject，并初始化全局工具与账号信息
 */
class JalveTecApplication : Application() {

    /**
     * 下载渠道号
     */
    val channel: String by lazy { AnalyticsConfig.getChannel(this) ?: "" }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Injection.appInject = AppInject()
        Utils.init(this)
        AccountUtils.init()
    }

    /**
     * 保存到相册后通知服务器扣减剩余的保存次数，并更新本地账号信息
     */
    fun reduceSaveGalleryCount() {
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.MineApi::class.java).reduceSaveGalleryCount()
            .subscribeOn(Schedulers.io())
            .subscribe({ AccountMgr.saveAccountInfo(it) }, { it.printStackTrace() })
    }

    companion object {
        lateinit var instance: JalveTecApplication
            private set

        @JvmName("instanceOf")
        fun getInstance(): JalveTecApplication = instance
    }
}
