/*
 * Caches remote font files on local storage through one shared instance. cacheFont and
 * blockCacheFont take a download task from tryGenerateRunnable. It gives none when the URL is
 * already in flight or its file exists. Otherwise it records the URL's hash code in taskQueue
 * until the task's success or failure callback clears it. cacheFont runs the task on a thread pool
 * and blockCacheFont on the caller's thread, while hasCache also checks that the file loads as a
 * Typeface.
 */
package com.jalvetec.laihuabase.utils

import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.file.DownloadFileRunnable
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.xlog.JalvetecLogger

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

class FontMgr private constructor() {

    private val TAG = this::class.java.name
    private val executors by lazy {
        Executors.newCachedThreadPool()
    }

    /**
     * Hash codes of URLs whose download is pending; the check and the insert both happen under a
     * lock on this queue.
     */
    private val taskQueue by lazy {
        ConcurrentLinkedQueue<Int>()
    }

    companion object {
        @JvmName("instanceOf")
        fun getInstance(): FontMgr = instance

        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FontMgr()
        }
    }

    /**
     * Returns at once; if the font is already cached or already downloading, none of pf, success
     * or failed is called.
     */
    fun cacheFont(url: String,
                  title: String?,
                  pf: (String, Float, Float) -> Unit = { _, _, _ -> },
                  success: () -> Unit = {},
                  failed: (Exception) -> Unit = {}) {

        val runnable = tryGenerateRunnable(url, title, pf, success,failed)
        runnable?.let {
            executors.submit(it)
        }
    }

    fun blockCacheFont(url: String,
                  title: String?,
                  pf: (String, Float, Float) -> Unit = { _, _, _ -> },
                  success: () -> Unit = {},
                  failed: (Exception) -> Unit = {}) {
        val runnable = tryGenerateRunnable(url, title, pf, success,failed)
        runnable?.call()
    }

    private fun tryGenerateRunnable(
        url: String,
        title: String?,
        pf: (String, Float, Float) -> Unit,
        success: () -> Unit,
        failed: (Exception) -> Unit
    ): DownloadFileRunnable? {
        val hashCode = url.hashCode()
        // Check and insert share one lock, so two threads requesting the same URL cannot both
        // start a download.
        synchronized(taskQueue) {
            if (taskQueue.contains(hashCode)){
                /** 排除已在执行的任务,避免重复下载 */
                return null
            }
            taskQueue.add(hashCode)
        }

        /** 获取缓存路径 */
        val fontCachePath = getFontCachePath(url)
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("url is $url cache path $fontCachePath ")

        /** 文件是否已缓存 */
        if (FileTools.exists(fontCachePath)) {
            // Drops the entry just added, otherwise later requests for this URL would be skipped
            // forever.
            taskQueue.remove(hashCode)
            return null
        } else {
            /** 加载字体资源并缓存到本地 */
            return DownloadFileRunnable(getRealUrl(url), fontCachePath,{
                taskQueue.remove(hashCode)
                success()
            }, {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("title ${LhStringUtils.getString(title)} failed $it : ")
                taskQueue.remove(hashCode)
               failed(it)
            }, { downloaded, total -> pf(fontCachePath, downloaded, total) })
        }
    }

    fun hasCache(url: String?): Boolean {
        var cost = System.currentTimeMillis()
        var existsTmp = FileTools.exists(getFontCachePath(url))
        cost = System.currentTimeMillis() - cost
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("judge file exist cost $cost title ${LhStringUtils.getString(url)}: ")
        if (existsTmp){
            cost = System.currentTimeMillis()
            // A file that exists but cannot be parsed, such as a partial download, gives a null
            // Typeface and so false.
            existsTmp = getTypeFace(getFontCachePath(url))?.run { true } ?: false
            cost = System.currentTimeMillis() - cost
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("typeface cost $cost title ${LhStringUtils.getString(url)}: ")
        }
        return existsTmp
    }

    /**
     * 释放资源
     */
    fun release() {
        executors.shutdown()
    }
}
