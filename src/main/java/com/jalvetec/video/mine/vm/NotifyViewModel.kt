/*
 * Requests one page of system messages and posts that page's data list. On failure it dismisses
 * the loading state with the error message and posts nothing.
 */
package com.jalvetec.video.mine.vm

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.data.SysMsgData
import com.jalvetec.business.notify.NotifyBusiness
import com.jalvetec.laihuabase.base.BaseViewModel

class NotifyViewModel(private val mBusiness: NotifyBusiness) : BaseViewModel() {

    val mSysMsgListObserver = MutableLiveData<List<SysMsgData>>()

    /**
     * pIndex goes straight to the business call. Each response replaces the previous list instead
     * of adding to it.
     */
    fun requestSystemMsg(pIndex: Int) {
        mCompositeDisposable.add(
            mBusiness.requestSystemMsg(pIndex).subscribe({
                mSysMsgListObserver.value = it.data
            }, {
                setDismissLoadingState(it.message)
            })
        )
    }
}
