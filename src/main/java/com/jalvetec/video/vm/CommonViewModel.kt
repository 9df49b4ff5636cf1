/*
 * Asks CommonBusiness for banners, upgrade info and remote config, and publishes the results in
 * LiveData fields. requestConfigInfo is the longest path. It reshapes the response on an IO thread
 * into a Pair of config type and value. It then handles that Pair after schedule(): type 5 saves
 * splash settings to SPUtils and downloads the splash background if it is missing, and type 14
 * publishes an exchange URL. A 412 API error clears the saved splash keys.
 */
package com.jalvetec.video.vm

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.jalvetec.business.common.CommonBusiness
import com.jalvetec.business.data.BannerData
import com.jalvetec.business.data.SplashEntity
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.JalveTecApiException
import com.jalvetec.laihuabase.upgrade.UpdateInfoEntity
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class CommonViewModel(private val mBusiness: CommonBusiness): BaseViewModel(){
    fun requestBanner(category: Int){
        mCompositeDisposable.add(mBusiness.requestBanner(category).subscribe({
            mBannerListObserver.value = it.data
        },{
            setDismissLoadingState(it.message)
        }))
    }

    fun requestBannerAndType(category: Int){
        mCompositeDisposable.add(mBusiness.requestBanner(category).subscribe({
            // Pairing the result with its category lets one observer tell apart replies when
            // several categories are requested.
            mBannerTypeAndListObserver.value = Pair(category, it.data)
        },{
            setDismissLoadingState(it.message)
        }))
    }

    fun requestUpgradeVersion(){
        mCompositeDisposable.add(mBusiness.requestUpgradeVersion().subscribe({
            mUpdateEntityObserver.value = it.data
        },{}))
    }


    /**
     * 5 开屏样式
     * 14 vip身份样式
     */
    fun requestConfigInfo(type: Int) {
        // Parsing and the SPUtils writes run after observeOn(Schedulers.io()), off the thread that
        // later handles the emitted Pair.
        mCompositeDisposable.add(mBusiness.requestConfigInfo(type).observeOn(Schedulers.io()).flatMap {
            Single.create<Pair<Int, Any>> { emitter ->
                when (type) {
                    5 -> {
                        val gson = Gson()
                        // A Gson round trip turns the untyped data payload into a SplashEntity.
                        val entity = gson.fromJson(gson.toJson(it.data), SplashEntity::class.java)
                        //比较当前时间在配置时间范围内
                        if (DateTools.isCurrTimeBelongRegion(entity.startTime, entity.endTime)) {
                            SPUtils.putString("KEY_SPLASH_CONFIG_START_TIME", entity.startTime)
                            SPUtils.putString("KEY_SPLASH_CONFIG_END_TIME", entity.endTime)
                            SPUtils.putString("KEY_LAST_CONFIG_URL", entity.androidUrl)
                            SPUtils.putInt("KEY_SPLASH_CONFIG_DURATION", entity.duration.toInt())
                            // A null linkUrl is saved as an empty string.
                            SPUtils.putString("KEY_SPLASH_CONFIG_TYPE", entity.linkUrl ?: "")
                        }
                        // The entity is emitted even when it was out of range and not saved, so
                        // the background check below runs for it too.
                        emitter.onSuccess(Pair(type, entity))
                    }
                    14 -> {
                        val gson = Gson()
                        val jsonObject = JSONObject(gson.toJson(it.data))
                        // A missing exchangeUrl makes getString throw; Single.create turns that
                        // into onError, and the handler below ignores it.
                        emitter.onSuccess(Pair(type, jsonObject.getString("exchangeUrl")))
                    }
                    else -> {
                        // Any type other than 5 or 14 fails the stream, and the handler ignores it
                        // because it is not a 412.
                        emitter.onError(Throwable("配置请求类型错误"))
                    }
                }
            }
        }.schedule().subscribe({
            when(it.first){
                5 -> {
                    val splash = (it.second as SplashEntity)
                    val androidUrl = splash.androidUrl
                    // The path is SPLASH_MAIN_PATH + "/bg/" + the cache id of the URL, so an image
                    // already fetched for the same URL is not downloaded again.
                    val backgroundFile = StorageConstants.SPLASH_MAIN_PATH + "/bg/" + CacheMgr.getFileLocalId(androidUrl)
                    if (!backgroundFile.isFileExists()) {
                        // The download's result and errors are both dropped. Its subscription
                        // joins the same composite so it is disposed with the rest.
                        mCompositeDisposable.add(mBusiness.requestDownloadFile(androidUrl, backgroundFile).subscribe({}, {}))
                    }
                }
                14 -> mVipCodeUrl.value = it.second as String
            }
        }, {e ->
            if (e is JalveTecApiException && e.code == 412) {
                // Any 412 resets every splash key, even for type 14. The duration goes back to 3.
                SPUtils.putString("KEY_SPLASH_CONFIG_START_TIME", "")
                SPUtils.putString("KEY_SPLASH_CONFIG_END_TIME", "")
                SPUtils.putString("KEY_LAST_CONFIG_URL", "")
                SPUtils.putInt("KEY_SPLASH_CONFIG_DURATION", 3)
                SPUtils.putString("KEY_SPLASH_CONFIG_TYPE", "")
            }
        }))
    }

    val mBannerListObserver = MutableLiveData<List<BannerData>>()
    val mBannerTypeAndListObserver = MutableLiveData<Pair<Int, List<BannerData>>>()
    val mUpdateEntityObserver = MutableLiveData<UpdateInfoEntity>()
    val mVipCodeUrl = MutableLiveData<String>()
}
