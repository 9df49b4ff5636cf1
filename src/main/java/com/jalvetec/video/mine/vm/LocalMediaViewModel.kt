/*
 * Queries local videos or images through the business layer and pushes every result into one
 * shared list LiveData. Whichever load finishes last therefore decides what observers see. Any
 * error becomes a UiState carrying the throwable's message.
 */
package com.jalvetec.video.mine.vm

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.material.LocalMediaBusiness
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.model.MediaMaterial

class LocalMediaViewModel(private val mBusiness: LocalMediaBusiness) : BaseViewModel() {

    val mMediaMaterialListObserver = MutableLiveData<List<MediaMaterial>>()

    /**
     * videoMaxS and videoMinS both default to 0 and are passed to the business layer unchanged.
     * How 0 is treated is decided there.
     */
    fun loadLocalVideo(context: Context, videoMaxS:Long = 0, videoMinS:Long = 0 ) {
        mCompositeDisposable.add(
            mBusiness.loadLocalVideo(context, videoMaxS, videoMinS)
                .subscribe({
                    mMediaMaterialListObserver.value = it
                }, {
                    mUiState.value = UiState(false, it.message)
                })
        )
    }

    /**
     * isGif defaults to true and is passed straight through. The resulting list overwrites any
     * video list posted earlier.
     */
    fun loadLocalImg(context: Context, isGif: Boolean = true) {
        mCompositeDisposable.add(
            mBusiness.loadLocalImg(context, isGif)
                .subscribe({
                    mMediaMaterialListObserver.value = it
                }, {
                    mUiState.value = UiState(false, it.message)
                })
        )
    }
}
