/*
 * Hosts five settings pages in a ViewPager and keeps them in step with an
 * IllustrateSettingViewModel taken from the activity's store. Data moves both ways: each page
 * reports user edits through the IRecordSettingChangeListener callbacks, which mostly write into
 * the view model's LiveData only when a value differs, and observers push LiveData values back
 * into the pages. Saved preview settings arrive as one bean and are split into individual LiveData
 * with VIP limits applied. Custom images are picked in AddImgVideoActivity, then copied or
 * downloaded into a cache; setImgUrl is where all three routes hand over the final path. initView
 * must build the layouts before setIsVip or any observer touches them.
 */
package com.jalvetec.video.illustrate.widget

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.viewpager.widget.PagerAdapter
import com.jalvetec.business.data.dao.VIPMgr
import com.jalvetec.business.http.download
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.getCachePath
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.event.RxbusSoomCommonEvent
import com.jalvetec.laihuabase.utils.isFileExists
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.realUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.video.account.LoginActivity
import com.jalvetec.video.illustrate.AddImgVideoActivity
import com.jalvetec.video.illustrate.bean.IllustratePreviewSettingBean
import com.jalvetec.video.illustrate.vm.IllustrateSettingViewModel
import com.jalvetec.video.illustrate.widget.setting.IRecordSettingChangeListener
import com.jalvetec.video.illustrate.widget.setting.SettingBeautyLayout
import com.jalvetec.video.illustrate.widget.setting.SettingCameraLayout
import com.jalvetec.video.illustrate.widget.setting.SettingPageSwitchLayout
import com.jalvetec.video.illustrate.widget.setting.SettingPlayVolumeLayout
import com.jalvetec.video.illustrate.widget.setting.SettingWatermarkLayout
import com.jalvetec.video.vip.VipCenterActivity
import com.jalvetec.video.vm.Injection
import io.reactivex.Single
import com.jalvetec.framework.utils.file.FileTools
import kotlinx.android.synthetic.main.fragment_record_setting.*

class RecordSettingFragment : BaseVMFragment<IllustrateSettingViewModel>(), IRecordSettingChangeListener {

    // Cached VIP flag, re-read in initView and onResume; setInitPreviewSetting uses whatever value
    // it holds when the saved bean arrives.
    private var isVip = false
    // Page views in tab order; VPAdapter's titles are matched by position, so both lists must keep
    // the same order and length.
    private val list = ArrayList<ConstraintLayout>()
    // lateinit, so any access before initView throws UninitializedPropertyAccessException;
    // onResume and the observers depend on initView having run first.
    lateinit var settingCameraLayout :SettingCameraLayout
    private lateinit var settingBeautyLayout:SettingBeautyLayout
    private lateinit var settingPageSwitchLayout:SettingPageSwitchLayout
    private lateinit var settingWatermarkLayout:SettingWatermarkLayout
    private lateinit var settingPlayVolumeLayout:SettingPlayVolumeLayout
    override fun getLayoutResId(): Int = R.layout.fragment_record_setting

    override fun initVM(): IllustrateSettingViewModel {
        // Scoped to the activity's ViewModelStore rather than the fragment's, so anything else in
        // that activity asking the same factory for this class gets the same instance and the same
        // LiveData.
        return ViewModelProvider(activity as ViewModelStoreOwner,Injection.provideViewModelFactory()).get(IllustrateSettingViewModel::class.java)
    }

    override fun initView() {
        // Each layout gets this fragment as its change listener, which routes user edits into the
        // on*Change callbacks below.
        settingCameraLayout = SettingCameraLayout(context!!, this)
        settingBeautyLayout = SettingBeautyLayout(context!!, this)
        settingPageSwitchLayout = SettingPageSwitchLayout(context!!, this)
        settingWatermarkLayout = SettingWatermarkLayout(context!!, this)
        settingPlayVolumeLayout = SettingPlayVolumeLayout(context!!, this)

        // Read only after all five layouts exist, because setIsVip calls into three of them.
        isVip = VIPMgr.instance.isVideoVip(AccountUtils.getUserId())
        setIsVip(isVip)

        // Insertion order becomes tab order: camera, beauty, page switch, watermark, play volume,
        // matching the titles in VPAdapter.
        list.add(settingCameraLayout)
        list.add(settingBeautyLayout)
        list.add(settingPageSwitchLayout)
        list.add(settingWatermarkLayout)
        list.add(settingPlayVolumeLayout)

        val adapter = VPAdapter(list)
        vpSetting.adapter = adapter
        tabLayout.setupWithViewPager(vpSetting)

        vOther.setOnClickListener {
            // Clicking outside the pages only posts true to the close flag; whoever observes it
            // decides what closing means.
            mViewModel.mCloseSettingViewObserver.value = true
        }
        // These requests return their results through the LiveData observed in initObserve, such
        // as the filter list, virtual background list and saved settings bean.
        mViewModel.requestFilterTypeList(context!!)
        mViewModel.requestVirtualBgList()
        mViewModel.requestIllustratePreviewSettingParams(context!!)
    }

    override fun onResume() {
        super.onResume()
        // VIP status may change while another screen is on top, so it is refreshed on every resume
        // and pushed to the layouts.
        isVip = VIPMgr.instance.isVideoVip(AccountUtils.getUserId())
        setIsVip(isVip)
    }
    // A null bean is ignored, so every LiveData keeps its current value.
    private fun setInitPreviewSetting(settingBean:IllustratePreviewSettingBean?){
        settingBean?.let {
            mViewModel.mLensObserver.value = it.lens
            mViewModel.mPreviewModeObserver.value = it.previewMode
            mViewModel.mIsVirtualBg.value = it.isVirtualBg
            // Indices above 1 are held back for VIP users: a saved index of 3 for a non-VIP user
            // becomes index 1 with a null URL, while a VIP user keeps 3 and its URL.
            if(it.virtualBgUrlIndex>1 && !isVip){
                mViewModel.mVirtualBgUrlIndex.value = 1
                mViewModel.mVirtualBgUrl.value = null
            }else{
                // For index 0, a local custom image is handed to the camera page before the index
                // and URL LiveData fire, so the custom entry already exists when the observers
                // select it.
                if(it.virtualBgUrlIndex == 0){
                    if(!it.virtualBgUrl.isNullOrEmpty() && it.virtualBgUrl.isLocalPath()){
                        settingCameraLayout.setCustomizeVirtualBg(it.virtualBgUrl!!)
                    }
                }
                mViewModel.mVirtualBgUrlIndex.value = it.virtualBgUrlIndex
                mViewModel.mVirtualBgUrl.value = it.virtualBgUrl
            }
            // Without VIP, beauty and filter are forced off, the watermark becomes the fixed
            // "jalveTecWatermark.jpg", and alpha is pinned at 255, the top of the 8-bit alpha range.
            mViewModel.mBeautyOpenObserver.value = if(isVip) it.beautyOpen else false
            mViewModel.mWebGlowObserver.value = it.webGlow
            mViewModel.mBeautyWhiteObserver.value = it.beautyWhite
            mViewModel.mBigEyeObserver.value = it.bigEye
            mViewModel.mFaceLiftObserver.value = it.faceLift
            mViewModel.mFilterOpenObserver.value = if(isVip) it.filterOpen else false
            mViewModel.mFilterTypeObserver.value = it.filterType
            mViewModel.mBluetoothControlOpenObserver.value = it.bluetoothControlOpen
            mViewModel.mWatermarkUrlObserver.value = if(isVip) it.watermarkUrl else "jalveTecWatermark.jpg"
            mViewModel.mWatermarkPositionObserver.value = it.watermarkPosition
            mViewModel.mWatermarkAlphaObserver.value = if(isVip) it.watermarkAlpha else 255
            mViewModel.mVideoVolumeObserver.value = it.videoVolume
        }
    }

    // Only the camera, beauty and watermark pages receive the VIP flag; the page-switch and volume
    // pages are not told.
    private fun setIsVip(isVip:Boolean = false){
        settingCameraLayout.setVip(isVip)
        settingBeautyLayout.setVip(isVip)
        settingWatermarkLayout.setVip(isVip)
    }

    override fun initObserve() {
        // The saved bean is the single entry point for initial values; setInitPreviewSetting fans
        // it out to the individual LiveData, whose observers below then update the pages.
        mViewModel.mIllustratePreviewSettingObserver.observe(this, Observer { settingBean ->
            setInitPreviewSetting(settingBean)
        })
        mViewModel.mLensObserver.observe(this, Observer {
            settingCameraLayout.setLens(it)
        })
        mViewModel.mPreviewModeObserver.observe(this, Observer {
            settingCameraLayout.setPreviewMode(it)
        })
        mViewModel.mIsVirtualBg.observe(this, Observer {
            settingCameraLayout.setIsVirtualBg(it)
        })
        mViewModel.mVirtualBgUrlIndex.observe(this, Observer {
            settingCameraLayout.setVirtualBgIndex(it)
        })
        mViewModel.mVirtualBgUrl.observe(this, Observer {
            settingCameraLayout.setVirtualBg(it)
        })
        mViewModel.mBluetoothControlOpenObserver.observe(this, Observer {
            settingPageSwitchLayout.setBluetoothControlOpen(it)
        })
        mViewModel.mWatermarkUrlObserver.observe(this, Observer {
            settingWatermarkLayout.setWatermarkUrl(it)
        })
        mViewModel.mWatermarkAlphaObserver.observe(this, Observer {
            settingWatermarkLayout.setWatermarkAlpha(it)
        })
        mViewModel.mWatermarkPositionObserver.observe(this, Observer {
            settingWatermarkLayout.setWatermarkPosition(it)
        })
        mViewModel.mVideoVolumeObserver.observe(this, Observer {
            settingPlayVolumeLayout.setVideoVolume(it)
        })

        mViewModel.mBluetoothHeadsetStateObserver.observe(this, Observer {
            settingPageSwitchLayout.setBluetoothHeadsetState(it)
        })
        mViewModel.mVirtualBgListObserver.observe(this, Observer {
            // The list may arrive after the index, so the current index is applied again once the
            // items exist.
            settingCameraLayout.setVirtualBgData(it)
            mViewModel.mVirtualBgUrlIndex.value?.let { index ->
                settingCameraLayout.setVirtualBgIndex(index)
            }
        })

        mViewModel.mBeautyOpenObserver.observe(this, Observer {
            settingBeautyLayout.setBeautySwitch(it)
        })

        mViewModel.mWebGlowObserver.observe(this, Observer {
            settingBeautyLayout.setWebGlow(it)
        })
        mViewModel.mBeautyWhiteObserver.observe(this, Observer {
            settingBeautyLayout.setBeautyWhite(it)
        })
        mViewModel.mBigEyeObserver.observe(this, Observer {
            settingBeautyLayout.setBigEye(it)
        })
        mViewModel.mFaceLiftObserver.observe(this, Observer {
            settingBeautyLayout.setFaceLift(it)
        })
        mViewModel.mFilterOpenObserver.observe(this, Observer {
            settingBeautyLayout.setFilterSwitch(it)
        })
        mViewModel.mFilterTypeObserver.observe(this, Observer {
            settingBeautyLayout.setFilterType(it)
        })
        mViewModel.mFilterItemListObserver.observe(this, Observer {
            settingBeautyLayout.setFilterItemList(it)
        })
    }



    override fun onVipOpen() {
        // Not logged in leads to a toast and the login screen; logged in goes straight to the VIP
        // centre.
        if(!AccountUtils.hasLogined()){
            toastS(R.string.vip_function_please_login)
            startActivity(Intent(activity, LoginActivity::class.java))
        }else{
            startActivity(Intent(activity, VipCenterActivity::class.java))
        }
    }


    override fun onCameraChange(
        lens: Int,
        previewMode: Int,
        virtualBg: Boolean,
        virtualBgUrl: String?,
        virtualBgUrlIndex: Int,
        uploadVirtualBg: Boolean
    ) {
        // The upload request posts an RxBus event and opens the picker with INTO_TYPE 2, then
        // returns without applying any other camera values from this call; the picked image comes
        // back through onActivityResult.
        if(uploadVirtualBg){//上传资源图片
            RxBus.getDefault().post(RxbusSoomCommonEvent(1,null))
            val intent = Intent(context, AddImgVideoActivity::class.java)
            intent.putExtras(bundleOf("INTO_TYPE" to 2))
            startActivityForResult(intent, REQUEST_CODE_ADD_IMG_VIDEO)
            return
        }
        // Values are written only when they differ because LiveData notifies observers on every
        // assignment, and those observers push the value back into the page that raised this
        // callback.
        if(mViewModel.mLensObserver.value==null || mViewModel.mLensObserver.value!=lens){
            mViewModel.mLensObserver.value = lens
        }
        if(mViewModel.mPreviewModeObserver.value==null || mViewModel.mPreviewModeObserver.value!=previewMode){
            mViewModel.mPreviewModeObserver.value = previewMode
        }
        // When the virtual background is switched on with a remote URL already stored, the URL is
        // swapped for its cache path: if that file exists it is used at once, otherwise it is
        // downloaded and setImgUrl with type 4 stores the path once the download succeeds.
        if(mViewModel.mIsVirtualBg.value!=virtualBg){
            mViewModel.mIsVirtualBg.value = virtualBg
            if(virtualBg && !mViewModel.mVirtualBgUrl.value.isNullOrEmpty()){
                val url = mViewModel.mVirtualBgUrl.value!!
                if(!url.isLocalPath()){
                    val localPath = CacheMgr.getFileLocalFilePath(url)
                    if(!localPath.isFileExists()){
                        downLoadImg(url, localPath,4)
                    }else{
                        mViewModel.mVirtualBgUrl.value = localPath
                    }
                }else{
                    mViewModel.mVirtualBgUrl.value = url
                }
            }
        }
        // Compared against the stored value, which the block above may have just replaced with a
        // local path; a remote incoming URL then differs and goes through the same cache lookup.
        if(mViewModel.mVirtualBgUrl.value!=virtualBgUrl){
            // Null, empty and local values are stored as they are; only remote URLs are resolved
            // to a cached file or downloaded.
            if(!virtualBgUrl.isNullOrEmpty() && !virtualBgUrl.isLocalPath()){
                val localPath = CacheMgr.getFileLocalFilePath(virtualBgUrl)
                if(!localPath.isFileExists()){
                    downLoadImg(virtualBgUrl,localPath,4)
                }else{
                    mViewModel.mVirtualBgUrl.value = localPath
                }
            }else{
                mViewModel.mVirtualBgUrl.value = virtualBgUrl
            }
        }
        if(mViewModel.mVirtualBgUrlIndex.value==null || mViewModel.mVirtualBgUrlIndex.value!=virtualBgUrlIndex) {
            mViewModel.mVirtualBgUrlIndex.value = virtualBgUrlIndex
        }
    }

    override fun onBeautyChange(
        beautyOpen: Boolean,
        webGlow: Int,
        beautyWhite: Int,
        bigEye: Int,
        faceLift: Int,
        filterOpen: Boolean,
        filterType: String
    ) {
        // Same change-only writes as in onCameraChange, so unchanged beauty values do not
        // re-trigger the beauty page observers.
        if(mViewModel.mBeautyOpenObserver.value!=beautyOpen){
            mViewModel.mBeautyOpenObserver.value = beautyOpen
        }
        if(mViewModel.mWebGlowObserver.value==null || mViewModel.mWebGlowObserver.value!=webGlow){
            mViewModel.mWebGlowObserver.value = webGlow
        }
        if(mViewModel.mBeautyWhiteObserver.value==null || mViewModel.mBeautyWhiteObserver.value!=beautyWhite){
            mViewModel.mBeautyWhiteObserver.value = beautyWhite
        }
        if(mViewModel.mBigEyeObserver.value==null || mViewModel.mBigEyeObserver.value!=bigEye){
            mViewModel.mBigEyeObserver.value = bigEye
        }
        if(mViewModel.mFaceLiftObserver.value==null || mViewModel.mFaceLiftObserver.value!=faceLift){
            mViewModel.mFaceLiftObserver.value = faceLift
        }
        if(mViewModel.mFilterOpenObserver.value!=filterOpen){
            mViewModel.mFilterOpenObserver.value = filterOpen
        }
        if(mViewModel.mFilterTypeObserver.value!=filterType){
            mViewModel.mFilterTypeObserver.value = filterType
        }
    }

    override fun onPageSwitchChange(bluetoothControlOpen: Boolean) {
        if(mViewModel.mBluetoothControlOpenObserver.value!=bluetoothControlOpen){
            mViewModel.mBluetoothControlOpenObserver.value =  bluetoothControlOpen
        }
    }

    // Upload uses INTO_TYPE 3 so the picked image is routed to the watermark page when it comes
    // back.
    override fun onWatermarkChange(
        watermarkUrl: String?,
        alpha: Int,
        position: Int,
        uploadWatermark: Boolean
    ) {
        if(uploadWatermark){//上传水印图片
            val intent = Intent(context, AddImgVideoActivity::class.java)
            intent.putExtras(bundleOf("INTO_TYPE" to 3))
            startActivityForResult(intent, REQUEST_CODE_ADD_IMG_VIDEO)
            return
        }
        // A null URL counts as a change when the stored value is non-null and is written through.
        if(mViewModel.mWatermarkUrlObserver.value!=watermarkUrl){
            mViewModel.mWatermarkUrlObserver.value = watermarkUrl
        }
        if(mViewModel.mWatermarkAlphaObserver.value==null || mViewModel.mWatermarkAlphaObserver.value!=alpha){
            mViewModel.mWatermarkAlphaObserver.value = alpha
        }
        if(mViewModel.mWatermarkPositionObserver.value==null ||mViewModel.mWatermarkPositionObserver.value!=position){
            mViewModel.mWatermarkPositionObserver.value = position
        }
    }

    override fun onPlayVoiceChange(animationPlay: Int, animationVolume: Int, videoVolume: Float) {
        // The animation mode is written only on change; the video volume below is assigned on
        // every call, so its observer runs each time.
        if(mViewModel.mAnimationPlayObserver.value==null || mViewModel.mAnimationPlayObserver.value!=animationPlay){
            mViewModel.mAnimationPlayObserver.value = animationPlay
        }
        mViewModel.mVideoVolumeObserver.value = videoVolume
    }

    override fun initData() {

    }

    override fun onScrollToTop(scrollY: Int) {

    }

    // Pages are the five prebuilt layouts reused as they are; instantiateItem adds the same view
    // instance and returns it as the page key, which is why isViewFromObject is an identity check.
    inner class VPAdapter(val list: MutableList<ConstraintLayout>) : PagerAdapter() {
        /**
         * Titles are indexed by position, so a list longer than five entries would make
         * getPageTitle throw IndexOutOfBoundsException.
         */
        private val titles = mutableListOf(getS(R.string.setting_camera),getS(R.string.setting_beauty),getS(R.string.setting_page_switch),getS(R.string.setting_watermark),getS(R.string.setting_play_voice))
        override fun getCount(): Int {
            return list.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(list[position])
            return list[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Only detaches the view from the pager; the layout stays in the list and is re-added
            // when the page is instantiated again.
            container.removeView(obj as View)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }

    // Shared by both pickers; the returned INTO_TYPE extra, defaulting to 2, tells watermark and
    // virtual background results apart.
    private val REQUEST_CODE_ADD_IMG_VIDEO = 516

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if(resultCode== Activity.RESULT_OK){
            when(requestCode){
                REQUEST_CODE_ADD_IMG_VIDEO ->{//水印或虚拟背景图片上传
                    data?.let {
                        val material = it.getSerializableExtra("data") as MediaMaterial
                        // A local pick is copied into the cache unless a cached copy already
                        // exists; a remote pick is downloaded to its own cache path. Every route
                        // ends in setImgUrl with the INTO_TYPE from the result.
                        if(material.url.isLocalPath()){
                            val cacheUrl = CacheMgr.getFileLocalFilePath(material.url)
                            if(cacheUrl.isFileExists()){
                                setImgUrl(cacheUrl , it.getIntExtra("INTO_TYPE", 2))
                            }else{
                                copyResource(material.url,cacheUrl,it.getIntExtra("INTO_TYPE", 2))
                            }
                        }else{
                            downLoadImg(material.url, material.url.getCachePath(),it.getIntExtra("INTO_TYPE", 2))
                        }
                    }
                }
                200 -> {//刷新vip状态
                    // Re-reads VIP status and pushes it to the layouts without updating the isVip
                    // field.
                    setIsVip(VIPMgr.instance.isVideoVip(AccountUtils.getUserId()))
                }
            }
        }
    }

    // Hides the loading dialog first because both copyResource and downLoadImg reach here on
    // success with the dialog still showing. Types 2 and 3 go to the pages, and type 4, used only
    // for downloaded network backgrounds, goes straight into the view model.
    private fun setImgUrl(url : String,infoType: Int){
        hideLoadingDialog()
        when(infoType){
            2 ->{//自定义虚拟背景
                settingCameraLayout.setCustomizeVirtualBg(url)
            }
            3 ->{//水印url
                settingWatermarkLayout.setCustomizeWatermarkUrl(url)
            }
            4 ->{//网络图片下载
                mViewModel.mVirtualBgUrl.value = url
            }
        }
    }

    /**
     * 替换资源
     */
    private fun copyResource(inPath: String, outPath: String,infoType: Int) {
        // The dialog stays up until setImgUrl or a failure branch hides it.
        showLoadingDialog("正在更换资源", false)
        // The copy runs inside the Single on whatever schedulers schedule() applies; a false
        // result and an exception both end in the same failure toast.
        val copyResult = Single.create<Boolean> {
            it.onSuccess(FileTools.copyFile(inPath, outPath))
        }.schedule().subscribe({
            if (it) {
                setImgUrl(outPath,infoType)

            } else {
                hideLoadingDialog()
                ToastUtils.show("资源更换失败")
            }
        }, {
            hideLoadingDialog()
            ToastUtils.show("资源更换失败")
        })
        // Handed to the view model so the copy subscription can be disposed together with it.
        mViewModel.addDisposable(copyResult)
    }

    /**
     * 下载图片
     */
    private fun downLoadImg(
        url: String,
        filePath: String,
        infoType: Int
    ) {
        showLoadingDialog("正在更换资源", true)
        // Set in onError before doFinally's action runs, because doFinally calls its action only
        // after the downstream terminal callback has returned, so a failed download never reaches
        // setImgUrl.
        var failed = false
        val imgDisposable = download(url.realUrl(), filePath)
            .schedule()
            .doFinally {
                // doFinally also runs when the subscription is disposed; failed is still false
                // then, so setImgUrl may be called with a path that was never fully written.
                if (!failed) {
                    setImgUrl(filePath,infoType)
                }
            }
            .subscribe({}, {
                failed = true
                // The partial file must not pass as a cached copy next time.
                FileTools.delete(filePath)
                hideLoadingDialog()
                ToastUtils.show("资源更换失败")
            })
        // Handed to the view model so the download subscription can be disposed together with it.
        mViewModel.addDisposable(imgDisposable)
    }
}
