/*
 * Loads one page of the discovery list and publishes it through LiveData. Each result's avatar
 * path has one leading slash removed before the list is posted, and failures go to the base
 * class's loading state.
 */
package com.jalvetec.video.find.vm

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.find.FindBusiness
import com.jalvetec.laihuabase.base.BaseViewModel

class FindViewModel(private val mBusiness: FindBusiness) : BaseViewModel() {

    /**
     * Receives each loaded page as a whole list; earlier pages are replaced, not merged.
     */
    val mFindListObserver: MutableLiveData<List<TemplateData>> = MutableLiveData()

    fun requestFindList(categoryId:Int = 0, pageNum: Int = 1){
        val map = HashMap<String, Any>()
        map["pIndex"] = pageNum
        // The category is only sent for ids above zero, so the default 0 requests all categories.
        if (categoryId > 0) map["category"] = categoryId
        // The page size is fixed at 30 items.
        map["sOfPage"] = 30
        mCompositeDisposable.add(
            mBusiness.requestFindList(map)
                .subscribe(
                    {
                        it.data.forEach { item ->
                            val userInfo = item.userInfo
                            if (userInfo != null) {
                                val headImgUrl = userInfo.headImgUrl
                                //去掉头像地址开头的 /
                                if (!headImgUrl.isNullOrEmpty() && headImgUrl.startsWith("/")){
                                    // Only the first slash is removed, so "/img/a.png" becomes
                                    // "img/a.png", while "//img" becomes "/img".
                                    userInfo.headImgUrl = headImgUrl.replaceFirst("/","")
                                }
                            }
                        }
                        mFindListObserver.value = it.data
                    },{
                        // On error no list is posted; only the error message reaches the loading
                        // state.
                        setDismissLoadingState(it.message)
                    }
                )
        )
    }
}
