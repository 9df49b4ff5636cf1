/*
 * Asks VipBusiness for the VIP level list, the feature limits and a new-VIP-time update, and
 * publishes each result in a LiveData field that views observe. Every subscription goes into
 * mCompositeDisposable. Only requestVipList shows and clears the loading state.
 */
package com.jalvetec.video.vip.vm

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.vip.VipBusiness
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.pay.entity.VIPFeatureEntity
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity

class VipViewModel(private val mBusiness: VipBusiness): BaseViewModel() {
    /**
     * A null isEdu is passed on to VipBusiness unchanged. On error the loading state is cleared
     * with the error message, and the list observer keeps its old value.
     */
    fun requestVipList(isEdu: Int? = null){
        setLoadingState()
        mCompositeDisposable.add(mBusiness.requestVipList(isEdu).subscribe({
            setDismissLoadingState()
            mVipLevelListObserver.value = it.data
        },{
            setDismissLoadingState(it.message)
        }))
    }

    fun requestVipFunctionLimit(){
        // Errors are dropped, so on failure mVipFeatureListObserver keeps its previous value and
        // no caller is told.
        mCompositeDisposable.add(mBusiness.requestVipFunctionLimit().subscribe({
            mVipFeatureListObserver.value = it.data
        },{}))
    }
    
    fun requestSetNewVipTime(){
        mCompositeDisposable.add(mBusiness.requestSetNewVipTime().subscribe({
            // Only success posts true; on failure nothing is posted.
            mNeedSetNewVipTimeObserver.value = true
        },{}))
        
    }

    val mVipLevelListObserver = MutableLiveData<List<VIPLevelEntity>>()
    val mVipFeatureListObserver = MutableLiveData<List<VIPFeatureEntity>>()
    val mNeedSetNewVipTimeObserver = MutableLiveData<Boolean>()
}
