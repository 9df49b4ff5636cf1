/*
 * Reports and clears the on-disk cache made up of Glide's photo cache and the API cache. Both
 * methods compute the size inside a Single passed through schedule(), turn it into text and post
 * it to mCacheSizeObserver. Only the clearing path shows and dismisses the loading state.
 */
package com.jalvetec.video.mine.vm

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.bumptech.glide.Glide
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.file.StorageTools
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.http.cache.ApiCacheMgr
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R

import io.reactivex.Single

class SettingViewModel : BaseViewModel() {

    val mCacheSizeObserver = MutableLiveData<String>()

    fun requestCacheSize(context: Context) {
        // Adds the MB size of Glide's photo cache directory to ApiCacheMgr's size. A total of
        // 0.001 or less becomes "0MB", so 0.0005 shows "0MB"; anything larger is formatted with
        // R.string.cache_size.
        val single: Single<String> = Single.create {
            val totalSize = StorageTools.getFileDirectoryTotalMB(Glide.getPhotoCacheDir(context)) + ApiCacheMgr.getApiCacheSize()
            it.onSuccess(if(totalSize <= 0.001f) "0MB" else ViewUtils.getString(R.string.cache_size,totalSize))
        }
        mCompositeDisposable.add(
            single.schedule().subscribe({
                mCacheSizeObserver.value = it
            }, {})
        )
    }

    fun requestCleanCacheSize(context: Context) {
        setLoadingState()
        val single: Single<String> = Single.create {
            // Glide requires clearDiskCache to run off the main thread, so it runs inside the
            // Single body. Only the Glide disk cache is cleared; the API cache size is simply
            // measured again.
            Glide.get(context).clearDiskCache()
            val totalSize = StorageTools.getFileDirectoryTotalMB(Glide.getPhotoCacheDir(context)) + ApiCacheMgr.getApiCacheSize()
            it.onSuccess(if(totalSize <= 0.001f) "0MB" else ViewUtils.getString(R.string.cache_size,totalSize))
        }
        mCompositeDisposable.add(
            single.schedule().subscribe({
                // On success the loading state is dismissed with the clean_cache_size message
                // before the remeasured size is posted.
                setDismissLoadingState(getS(R.string.clean_cache_size))
                mCacheSizeObserver.value = it
            }, { setDismissLoadingState(it.message) })
        )
    }
}
