/*
 * Loads the settings for an illustrate recording screen and publishes each value through a
 * LiveData field that the screen observes. Preview settings and the filter list are parsed from
 * JSON inside a scheduled Single, and the background list comes from the business layer. Storage
 * figures are polled on a timer, and downloads post their local file path when they finish. All
 * subscriptions go into the inherited mCompositeDisposable. The polling handle is also kept on its
 * own so that requestCancelSDCardMemory can stop it.
 */
package com.jalvetec.video.illustrate.vm

import android.content.Context
import android.os.StatFs
import android.util.Size

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.jalvetec.business.http.download
import com.jalvetec.business.illusrate.IllustrateSettingBusiness
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.illustrate.effect.v4.model.FilterItem
import com.jalvetec.laihuabase.illustrate.effect.v4.model.FilterItemWrapper
import com.jalvetec.laihuabase.model.VirtualBgBean
import com.jalvetec.laihuabase.utils.realUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.illustrate.bean.IllustratePreviewSettingBean
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class IllustrateSettingViewModel(val mBusiness: IllustrateSettingBusiness) : BaseViewModel() {

    //关闭设置页面
    val mCloseSettingViewObserver = MutableLiveData<Boolean>()

    //预览设置参数
    val mIllustratePreviewSettingObserver = MutableLiveData<IllustratePreviewSettingBean>()

    //摄像头方向
    val mLensObserver = MutableLiveData<Int>()

    //预览模式(横屏9:16, 横屏3:4，竖屏16:9，竖屏3:4)
    val mPreviewModeObserver = MutableLiveData<Int>()

    //是否开启插画
    val mIsVirtualBg = MutableLiveData<Boolean>()

    //插画链接
    val mVirtualBgUrl = MutableLiveData<String>()

    //插画ID
    val mVirtualBgUrlIndex = MutableLiveData<Int>()

    //通知本地路径音频或者资源
    //<Int> 0:插画   1:背景   2:音乐
    val mNetUrlLocalPath = MutableLiveData<Pair<Int, String>>()

    //蓝牙开启通知
    val mBluetoothControlOpenObserver = MutableLiveData<Boolean>()

    //水印图片地址
    val mWatermarkUrlObserver = MutableLiveData<String>()

    //水印透明度
    val mWatermarkAlphaObserver = MutableLiveData<Int>()

    //水印位置
    val mWatermarkPositionObserver = MutableLiveData<Int>()

    //视频音量大小
    val mVideoVolumeObserver = MutableLiveData<Float>()

    //动画播放方式
    val mAnimationPlayObserver = MutableLiveData<Int>()

    //蓝牙连接状态
    val mBluetoothHeadsetStateObserver = MutableLiveData<Int>(-1)

    //虚拟背景列表
    val mVirtualBgListObserver = MutableLiveData<List<VirtualBgBean>>()

    //视频录制分辨率
    val mVideoRecordResolution = MutableLiveData<Size>()

    //sd卡储存内存
    val mSDCardMemoryObserver = MutableLiveData<Pair<Int, Int>>()

    //打开或关闭摄像头状态
    val mOpenLensStatusChangeObserver = MutableLiveData<Boolean>()

    //开启美颜功能
    val mBeautyOpenObserver = MutableLiveData<Boolean>()

    //美白
    val mWebGlowObserver = MutableLiveData<Int>()

    //磨皮
    val mBeautyWhiteObserver = MutableLiveData<Int>()

    //大眼
    val mBigEyeObserver = MutableLiveData<Int>()

    //瘦脸
    val mFaceLiftObserver = MutableLiveData<Int>()

    //脸型滤镜
    val mFilterOpenObserver = MutableLiveData<Boolean>()

    //脸型滤镜类型
    val mFilterTypeObserver = MutableLiveData<String>()

    //滤镜数据集合
    val mFilterItemListObserver = MutableLiveData<List<FilterItem>>()


    /**
     * Built once for ROOT_PATH; each polling tick calls restat on it rather than creating a new
     * instance.
     */
    val stat = StatFs(StorageConstants.ROOT_PATH)
    /**
     * Holds the polling subscription while it runs; it is null before polling starts and after it
     * is cancelled.
     */
    private var sdcardDisposable: Disposable? = null

    fun requestIllustratePreviewSettingParams(context: Context) {
        mCompositeDisposable.add(Single.create<IllustratePreviewSettingBean> {
            // A JSON string saved under this key takes priority, and the bundled asset is only the
            // default. The asset is still read on every call because the argument is evaluated
            // first.
            val settingPreviewJson: String = SPUtils.getString(
                "SP_KEY_ILLUSTRATE_PREVIEW_SETTING",
                FileTools.getStringFromAssets(context, "illustrate/illustrate_preview_setting.json")
            )
            // If Gson throws here, Single.create turns the exception into onError, which the empty
            // error handler ignores, so no value is posted.
            it.onSuccess(Gson().fromJson(settingPreviewJson, IllustratePreviewSettingBean::class.java))
        }.schedule().subscribe({ data ->
            mIllustratePreviewSettingObserver.value = data
        }, {}))
    }

    fun requestVirtualBgList(pIndex: Int = 1) {
        this@IllustrateSettingViewModel.mCompositeDisposable.add(mBusiness.requestVirtualBgList(pIndex).subscribe({ data ->
            mVirtualBgListObserver.value = data.data
        }, { }))
    }

    fun requestSDCardMemory() {
        // The interval emits its first tick at once and then one every 15 seconds, so the first
        // reading arrives without waiting.
        var observable: Observable<Pair<Int, Int>?> = Observable.interval(0, 15, TimeUnit.SECONDS)
                .flatMap {
                    ObservableSource<Pair<Int, Int>?> { emitter ->
                        stat.restat(StorageConstants.ROOT_PATH)
                        // Bytes are divided by FkConstants.MB with integer division, so any
                        // remainder below one unit is dropped before the conversion to Int.
                        val totalSize = (stat.totalBytes / FkConstants.MB).toInt()
                        val availableSize = (stat.availableBytes / FkConstants.MB).toInt()
                        JalvetecLogger.d("totalSize = $totalSize --- availableSize = $availableSize")
                        // The pair is ordered as (total, available); this inner source emits once
                        // per tick and does not complete, and flatMap merges the results.
                        emitter.onNext(Pair(totalSize, availableSize))
                    }
                }
        sdcardDisposable = observable.schedule().subscribe {
            mSDCardMemoryObserver.value = it
        }
        // Adding the handle to the composite also disposes of the polling when the composite is
        // cleared.
        sdcardDisposable?.apply {
            mCompositeDisposable.add(this)
        }
    }

    fun requestCancelSDCardMemory() {
        sdcardDisposable?.apply {
            // CompositeDisposable.remove also disposes of the subscription, which is what stops
            // the timer.
            mCompositeDisposable.remove(sdcardDisposable!!)
            sdcardDisposable = null
        }
    }

    fun requestVirtualBgNetUrl(url: String, filePath: String, type: Int = 0) {
        setLoadingState("正在更换资源")
        // The error handler sets this flag. doFinally runs after the subscriber's terminal
        // callback, so by then it can check whether the download failed.
        var failed = false
        mCompositeDisposable.add(
                download(url.realUrl(), filePath)
                        .schedule().doFinally {
                            setDismissLoadingState()
                            // The (type, filePath) pair is posted only after a successful
                            // download.
                            if (!failed) mNetUrlLocalPath.value = Pair(type, filePath)
                        }.subscribe({}, { e ->
                    failed = true
                    // This dismiss, which carries the error message, runs before the plain dismiss
                    // in doFinally.
                    setDismissLoadingState(e.message)
                }))
    }

    fun requestFilterTypeList(context: Context) {
        mCompositeDisposable.add(Single.create<MutableList<FilterItem>> {
            val filterJson: String = FileTools.getStringFromAssets(context,
                "illustrate/byte_filter_config.json")
            val filterItemWrapper = Gson().fromJson(filterJson, FilterItemWrapper::class.java)
            // If the parsed filter field is null, this cast throws, and the error is routed to the
            // ignored onError handler.
            it.onSuccess(filterItemWrapper.filter as MutableList<FilterItem>)
        }.schedule().subscribe({ data ->
            mFilterItemListObserver.value = data
        }, { }))
    }
}
