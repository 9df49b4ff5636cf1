/*
 * Declares the app-level services the framework reaches through Injection.appInject. These include
 * the application, error and re-login handling, file downloads with progress, user status flags, a
 * main-thread handler and drawable ids. openVideo and addCloudUpload have empty default bodies, so
 * implementers may leave them out.
 */
package com.jalvetec.framework.inject

import android.app.Application
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.SingleObserver
import java.io.File
import java.io.IOException

interface IAppInject {
    val application : Application
    fun handleNeedReLogin(e: Throwable)
    /**
     * ApiObserver subscribes this on the main thread for each error it does not intercept.
     */
    val defErrorHandler: SingleObserver<Throwable>
    fun loadImgFile(url: String): File?
    @Throws(IOException::class)
    fun getFile(url: String, out: File, progress: (Float, Float) -> Unit): Boolean
    val isVIP: Boolean
    val isArtist: Boolean
    val hasNotch: Boolean
    val mainHandler: Handler

    fun openVideo(activity : AppCompatActivity, path : String) {

    }
    /**
     * 默认的播放成功绘图资源
     */
    val defaultCompleteDrawRes: Int
    /**
     * 默认播放的确认图标
     */
    val defaultSureDrawRes: Int
    /**
     * 默认播放的取消图标
     */
    val defaultCancelDrawRes: Int
    val defaultShareIcon: Int

    fun notifyMineVideoUpdate()
    fun addCloudUpload(path : String, duration : Long, direction: Int){}
}
