/*
 * Saves an audio item into the public Music folder of external storage, under a name built from
 * its title or its URL. saveAudioToLocal picks the route: a pathOrUrl that names an existing file
 * is copied there by saveToLocal, and anything else is downloaded straight to that folder, with
 * the download Call returned so the caller can cancel it. Both routes report through the success
 * and failed callbacks; on the copy route they fire once an Observable finishes.
 */
package com.jalvetec.laihuabase.utils

import android.os.Environment

import com.android.laihuabase.R
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.load.downLoadFile

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.io.File

import okhttp3.Call

fun saveAudioToLocal(
    pathOrUrl: String,
    title: String?,
    id: String,
    override: Boolean,
    success: (savePath: String) -> Unit = {},
    progress: (Long, Long) -> Unit,
    failed: (Throwable) -> Unit = {}
): Call? {
    //若已下载，则直接转移缓存
    val saveLocalFileName = getSaveLocalFileName(title, pathOrUrl)
    // Only when pathOrUrl names an existing file is it copied instead of downloaded.
    val cacheFile = File(pathOrUrl)
    val exists = cacheFile.exists()
    if (exists) {
        saveToLocal(pathOrUrl, saveLocalFileName, override, success, failed)
    } else {
        //本地未下载，则下载
        val folderPath =
            Environment.getExternalStorageDirectory().toString() + "/" +
                    Environment.DIRECTORY_MUSIC + "/"
        val savePath = folderPath + getSaveLocalFileName(title, pathOrUrl)
        // On the download route any file already at the target is deleted first, so override has
        // no effect here.
        if (savePath.isExistFile()) {
            FileTools.delete(savePath)
        }
        return pathOrUrl.getRealUrl().downLoadFile(
            savePath = savePath,
            success = {
                success.invoke(savePath)
            },
            failure = {
                failed.invoke(it)
            },
            progress = progress
        )
    }
    // The copy route has no Call to hand back, so it returns null.
    return null
}

/**
 * 保存到相册
 * @param originPath 用于保存的数据源路径
 * @param fileName 期望保存的文件名称，包括文件后缀名
 * @param over 若已经存在该名称文件，是否覆盖
 */
private fun saveToLocal(
    originPath: String,
    fileName: String,
    over: Boolean = false,
    success: (String) -> Unit,
    failed: (Throwable) -> Unit
) {
    // When checkExternalStorage fails, a toast is shown and failed receives a Throwable carrying
    // the same message.
    if (com.jalvetec.laihuabase.utils.checkExternalStorage()) {
        //创建保存路径
        val folderPath =
            Environment.getExternalStorageDirectory().toString() + "/" +
                    Environment.DIRECTORY_MUSIC + "/"
        val savePath = folderPath + fileName
        // Without over, an existing file of that name counts as done: the user is told, and
        // success gets the existing path without a copy.
        if (!over && savePath.isExistFile()) {
            toastS(R.string.gallery_has_audio.getS())
            return success.invoke(savePath)
        }
        var disposable: Disposable? = null
        // The copy runs inside fromCallable and emits savePath, so an exception thrown by the copy
        // reaches the error callback rather than the caller.
        disposable = Observable.fromCallable {
            FileTools.copyFile(originPath, savePath)
            savePath
        }
            .schedule()
            .subscribe({
                success.invoke(it)
                disposable?.dispose()
            }, {
                failed.invoke(it)
                disposable?.dispose()
            })
    } else {
        R.string.storage_not_used.getS().let {
            ToastUtils.show(it)
            failed.invoke(Throwable(it))
        }
    }
}

fun getSaveLocalFileName(audioTitle: String?, url: String): String {
    // Blank titles fall back to CacheMgr's id for the URL, and the extension comes from
    // CacheMgr.getSuffix, so title Song with suffix mp3 gives Song.mp3.
    return "${if (LhStringUtils.isBlank(audioTitle)) CacheMgr.getFileLocalId(url) else audioTitle}.${
    CacheMgr.getSuffix(
        url
    )
    }"
}
