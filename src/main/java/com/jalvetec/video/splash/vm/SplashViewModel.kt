/*
 * Checks whether the current time falls within a stored start and end window and, if so, loads a
 * cached splash image. It publishes the image to LiveData together with its display duration and
 * banner type and link. requestSplashInfo reads the preferences, finds the cached file through
 * getCacheBgPath, decodes the bitmap, and emits either a bean or an error. The error branch posts
 * null, so observers get a value either way. The subscription is added to mCompositeDisposable.
 */
package com.jalvetec.video.splash.vm

import android.graphics.Bitmap

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.jalvetec.business.data.BannerTypeData
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.isFileExists

import io.reactivex.Single

class SplashViewModel : BaseViewModel() {
	val mSplashConfigInfoObserver = MutableLiveData<SplashInfoBean?>()

	class SplashInfoBean(val bitmap: Bitmap, val time: Int, val type : Int, val webUrl: String?)

	fun requestSplashInfo() {
		mCompositeDisposable.add(Single.create<SplashInfoBean> { emitter ->
			var spBean: SplashInfoBean? = null
			val startTime = SPUtils.getString("KEY_SPLASH_CONFIG_START_TIME", "")
			val endTime = SPUtils.getString("KEY_SPLASH_CONFIG_END_TIME", "")
			if (DateTools.isCurrTimeBelongRegion(startTime, endTime)) {
				val lastUrl = SPUtils.getString("KEY_LAST_CONFIG_URL", "")
				if (lastUrl.isNotEmpty()) {
					val bgPath = getCacheBgPath(lastUrl)
					if (bgPath.isFileExists()) {
						// The duration defaults to 3 when unset, and the clamp below raises stored
						// values under 1 to 1, so 0 or -2 both become 1.
						val savedDuration = SPUtils.getInt("KEY_SPLASH_CONFIG_DURATION", 3)
						val cacheBg = FileTools.getBitmapFromFile(bgPath)
						if (cacheBg != null) {
							var type = 0
							var webUrl: String? = ""
							val gson = Gson()
							val bt = SPUtils.getString("KEY_SPLASH_CONFIG_TYPE","")
							// An empty type string, or JSON that parses to null, leaves type 0 and
							// webUrl as an empty string.
							if(bt.isNotEmpty()){
								val bean = gson.fromJson(bt, BannerTypeData::class.java)
								bean?.let {
									type =it.type
									webUrl = it.linkUrl
								}
							}
							spBean = SplashInfoBean(cacheBg, if (savedDuration >= 1) savedDuration else 1,type,webUrl)
						}
					}
				}
			}
			// A time outside the window, an empty URL, a missing file or an undecodable bitmap all
			// leave spBean null and end in onError.
			if (spBean != null)
				emitter.onSuccess(spBean)
			else
				emitter.onError(Throwable("无需显示闪屏广告"))
		}.schedule().subscribe({ spBean ->
			mSplashConfigInfoObserver.value = spBean
		}, {
			// Observers must treat null as "show no splash" rather than as a missing value.
			mSplashConfigInfoObserver.value = null
		}))
	}

	/**
	 * The file name comes from CacheMgr.getFileLocalId of the URL, so this lookup only finds a
	 * file saved under that same id.
	 */
	private fun getCacheBgPath(lastUrl: String): String {
		return "${StorageConstants.SPLASH_MAIN_PATH}/bg/${CacheMgr.getFileLocalId(lastUrl)}"
	}
}
