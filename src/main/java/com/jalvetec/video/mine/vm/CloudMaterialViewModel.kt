/*
 * Loads one page of cloud materials through the business layer and publishes that page's data list
 * for observers. Failures are reported as a UI state instead.
 */
package com.jalvetec.video.mine.vm

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.material.CloudMaterialBusiness
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.model.MediaMaterial

class CloudMaterialViewModel(private val mBusiness: CloudMaterialBusiness) : BaseViewModel() {

    val mMediaMaterialListObserver = MutableLiveData<List<MediaMaterial>>()

    /**
     * fileType defaults to 34 when omitted. Each success replaces the posted list with the new
     * page rather than appending to it. On error the list is left unchanged and UiState(false,
     * message) is posted.
     */
    fun loadCloudMaterial(mediaType: Int, pIndex: Int, fileType: Int? = 34) {
        mCompositeDisposable.add(
            mBusiness.loadCloudMaterial(mediaType, pIndex, fileType)
                .subscribe({
                    mMediaMaterialListObserver.value = it.data
                }, {
                    mUiState.value = UiState(false, it.message)
                })
        )
    }
}
