/*
 * Loads the user's profile, edits it and fetches selectable choices through UserInfoBusiness,
 * posting the results into LiveData. An edit sends a map of request parameter names, built from
 * the cached account plus the one changed field. The changed pair is echoed back only after the
 * request succeeds. The edit and list calls show and dismiss the loading state; the plain profile
 * load does not.
 */
package com.jalvetec.video.mine.vm

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.common.SelectorBean
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.mine.UserInfoBusiness
import com.jalvetec.laihuabase.base.BaseViewModel

import kotlin.Pair

class UserInfoViewModel(private val mBusiness: UserInfoBusiness) : BaseViewModel() {

    val mUserEntityObserver = MutableLiveData<UserEntity>()
    /**
     * Holds a field code, as read by getParamsKey, paired with its new value.
     */
    val mEditPairObserver = MutableLiveData<Pair<Int, String>>()
    val mWorkListObserver = MutableLiveData<List<SelectorBean>>()
    val mUseListObserver = MutableLiveData<List<SelectorBean>>()

    fun loadUserInfo() {

        mCompositeDisposable.add(
            mBusiness.loadUserInfo().subscribe({
                // Errors from the profile load are swallowed, so observers receive nothing on
                // failure.
                mUserEntityObserver.value = it.data
            }, {

            })
        )
    }

    fun loadEditUserInfo(pair: Pair<Int, String>) {
        setLoadingState()
        // Seeds the map with the cached account's nickname and birth so both are resent with every
        // edit. A null field is left out.
        val map = hashMapOf<String, Any>()
        AccountMgr.getAccountInfo()?.run {
            nickname?.let { map[getParamsKey(2)] = it }
            birth?.let { map[getParamsKey(4)] = it }
        }

        // The edited field is written last, so it overrides the cached value: pair (2, new name)
        // replaces the seeded nickname. An unknown code is stored under the "" key.
        map[getParamsKey(pair.first)] = pair.second

        mCompositeDisposable.add(
            mBusiness.loadEditUserInfo(map).subscribe({
                setDismissLoadingState()
                mEditPairObserver.value = pair
            }, {
                setDismissLoadingState(it.message)
            })
        )
    }

    fun loadWordUseList() {
        setLoadingState()
        mCompositeDisposable.add(
            mBusiness.loadWorkUseList().subscribe({
                setDismissLoadingState()
                // Both lists come from one response: professionList feeds the work list and
                // videoUsageList feeds the use list.
                mWorkListObserver.value = it.data.professionList
                mUseListObserver.value = it.data.videoUsageList
            }, {
                setDismissLoadingState(it.message)
            })
        )
    }

    /**
     * Maps field codes 1 to 6 to request parameter names. Any other code yields an empty key.
     */
    private fun getParamsKey(type: Int): String {
        return when (type) {
            1 -> "headImgUrl"
            2 -> "nickname"
            3 -> "sex"
            4 -> "birth"
            5 -> "professionId"
            6 -> "videoUsageId"
            else -> ""
        }
    }
}
