/*
 * Turns CreationBusiness calls into RxJava subscriptions whose results are pushed into LiveData
 * for an observing screen. Each subscription is added to mCompositeDisposable, inherited from
 * BaseViewModel. Collect and delete report back the list position the caller passed in, not server
 * data. Most failures go to mUiState as an error message. The download path first resolves a work
 * file to a cache path, then copies it, downloads it or reuses the cached file, and finally
 * publishes the type and path.
 */
package com.jalvetec.video.creation

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.creation.CreationBusiness
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.http.download
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.realUrl
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Single

import java.util.ArrayList

class CreationViewModel(private val mBusiness: CreationBusiness) : BaseViewModel() {

    /**
     * Recent and collected lists both write here, so the observer cannot tell which request
     * produced a value, and the last one to finish wins.
     */
    val mCreationListResult = MutableLiveData<ResultData<ArrayList<VideoData>>>()
    val mCollectPosition = MutableLiveData<Int>()
    val mDeletePositionObserver = MutableLiveData<Int>()
    val mWorksTotalNum = MutableLiveData<Int>()
    val mWorkPathObserver = MutableLiveData<Pair<Int,String>>()

    fun loadRecentCreationList(platformType: Int, pageNum: Int, pageSize: Int, currentEndTime: Long) {
        val loadRecentCreationListDisposable = mBusiness.loadRecentCreationList(platformType, pageNum, pageSize, currentEndTime)
                .subscribe({
                    mCreationListResult.value = it
                }, {
                    mUiState.value = UiState(showLoading = false, showError = it.message)
                })
        mCompositeDisposable.add(loadRecentCreationListDisposable)
    }

    fun loadCollectCreationList(pageNum: Int, pageSize: Int, currentEndTime: Long) {
        val loadCollectCreationListDisposable = mBusiness.loadCollectCreationList(pageNum, pageSize, currentEndTime)
                .subscribe({
                    mCreationListResult.value = it
                }, {
                    mUiState.value = UiState(showLoading = false, showError = it.message)
                })
        mCompositeDisposable.add(loadCollectCreationListDisposable)
    }

    fun loadCreationCollect(id: String, collectTime: Long?, position: Int,isDataBase:Boolean) {
        val loadCreationCollectDisposable = mBusiness.loadCreationCollect(id, collectTime,position,isDataBase)
                .subscribe({
                    mCollectPosition.value = position
                }, {
                    mUiState.value = UiState(showLoading = false, showError = it.message)
                })
        mCompositeDisposable.add(loadCreationCollectDisposable)
    }

    fun loadDeleteCreation(id: String, isVideoEdit: Boolean,position:Int) {
        val loadDeleteCreationDisposable = mBusiness.loadDeleteCreation(id, isVideoEdit)
                .subscribe({
                    mDeletePositionObserver.value = position
                }, {
                    mUiState.value = UiState(showLoading = false, showError = it.message)
                })
        mCompositeDisposable.add(loadDeleteCreationDisposable)
    }

    /**
     * Failures are swallowed, so mWorksTotalNum keeps its previous value, or stays unset, when the
     * request fails.
     */
    fun requestWorksTotalNum(){
        val requestWorksTotalNumDisposable = mBusiness.requestWorksTotalNum()
                .subscribe({
                    mWorksTotalNum.value = it.data
                },{

                })
        mCompositeDisposable.add(requestWorksTotalNumDisposable)
    }

    /**
     * The type, 0 by default, is not used here and is passed back unchanged with the path so the
     * observer can tell callers apart.
     */
    fun requestWorksDownloadAndEdit(url: String, type: Int = 0) {
        setLoadingState("正在同步作品")
        // Emits (needs download, cache path): an existing cache file gives (false, path), a local
        // source copied into the cache gives (false, path), and a remote URL gives (true, path).
        val singleObservable = Single.create<Pair<Boolean, String>> {
            val path = CacheMgr.getFileLocalFilePath(url)
            val isCache = path.isFileExists()
            // Any existing file at the cache path is reused without checking its content, which is
            // why a failed download deletes its partial file.
            if (isCache) {
                it.onSuccess(false to path)
            } else {
                if (url.isLocalPath()) {
                    //本地路径
                    if (FileTools.copyFile(url, path)) {
                        //成功
                        it.onSuccess(false to path)
                    } else {
                        it.onError(Throwable("复制作品路径到缓存目录失败"))
                    }
                } else {
                    it.onSuccess(true to path)
                }
            }
        }
        val requestWorksDownloadDisposable = singleObservable.schedule()
                .subscribe({ pair ->
                    if (pair.first) {
                        // Set by the error callback and read in doFinally; doFinally sits upstream
                        // of subscribe, so it runs after the error callback and already sees the
                        // error.
                        var downloadError: Throwable? = null
                        // The download writes straight to the cache path, so a later call for the
                        // same URL finds the file there.
                        val requestWorksDownloadDisposable = download(url.realUrl(), pair.second)
                                .schedule()
                                .doFinally {
                                    if (downloadError == null) {
                                        setDismissLoadingState()
                                        mWorkPathObserver.value = type to pair.second
                                    } else {
                                        setDismissLoadingState(downloadError?.message)
                                    }
                                }
                                .subscribe({

                                }, {
                                    downloadError = it
                                    // The partial file must not pass as a cached copy next time.
                                    FileTools.delete(pair.second)
                                })
                        // Added separately because the outer subscription ends as soon as this
                        // download starts, and the download must still be disposed with the view
                        // model.
                        mCompositeDisposable.add(requestWorksDownloadDisposable)
                    } else {
                        //第一个值表示是否需要下载，第二个为缓存路径
                        //本地文件路径
                        setDismissLoadingState()
                        mWorkPathObserver.value = type to pair.second
                    }
                }, {
                    // Reached when copying a local file into the cache fails, with the message
                    // from the Throwable raised in the Single.
                    setDismissLoadingState(it.message)
                })

        mCompositeDisposable.add(requestWorksDownloadDisposable)
    }

}
