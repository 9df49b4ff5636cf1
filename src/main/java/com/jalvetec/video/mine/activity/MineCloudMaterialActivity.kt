/*
 * Shows the user's cloud materials in four tabs: photo, video, audio and music. It switches
 * between a normal browsing mode and a multi-select mode, and launches pickers to upload new
 * files. Clicks and bottom-bar callbacks post a Pair of (media type of the visible tab, operation
 * code) into the operation view model's mOperationObserver. The observers in initObserve react to
 * that value by switching the toolbar UI, updating the selected count or running a delete or save
 * on the bottom bar. Picker results are converted into UploadCloudData and handed to
 * MultiFileUploadService. A bus event with code 20882 later returns the screen to normal mode.
 */
package com.jalvetec.video.mine.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.data.UploadCloudData
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.BaseVMFragment
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.common.adapter.CommonViewPagerAdapter
import com.jalvetec.laihuabase.extension.dp2px
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.video.R
import com.jalvetec.video.mine.adapter.BaseCloudMaterialAdapter
import com.jalvetec.video.mine.dialog.CloudUploadSelectDialog
import com.jalvetec.video.mine.fragment.CloudMusicRecordFragment
import com.jalvetec.video.mine.fragment.CloudVideoPictureFragment
import com.jalvetec.video.mine.vm.CloudMaterialOperationViewModel
import com.jalvetec.video.service.MultiFileUploadService
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlinx.android.synthetic.main.activity_mine_cloud_material.*
import kotlin.TypeCastException

class MineCloudMaterialActivity : BaseVMActivity<EmptyViewModel>(), View.OnClickListener {
    /**
     * Tab titles, in the same order as fragments and as the page-to-type mapping in
     * visibleMediaType, so index i names page i.
     */
    private val tabs: ArrayList<String> by lazy {
        arrayListOf(getString(R.string.enjoy_together_manager_tab_photo),
                getString(R.string.enjoy_together_manager_tab_video),
                getString(R.string.enjoy_together_manager_tab_audio),
                getString(R.string.enjoy_together_manager_tab_music))
    }

    /**
     * The type numbers passed here (2, 3, 1, 0) are the same values visibleMediaType returns for
     * pages 0 to 3, which keeps posted operations matched to the right tab.
     */
    private val fragments: ArrayList<BaseVMFragment<out BaseViewModel>> by lazy {
        arrayListOf(
                CloudVideoPictureFragment.getInstance(2),
                CloudVideoPictureFragment.getInstance(3),
                CloudMusicRecordFragment.getInstance(1),
                CloudMusicRecordFragment.getInstance(0))
    }

    companion object {
        /**
         * Request codes for the local audio picker; the gallery picker uses 189 and 190 inline,
         * and all four must differ for onActivityResult to tell them apart.
         */
        private const val CHOOSE_REQUEST_MUSIC = 0x0201
        private const val CHOOSE_REQUEST_RECORD = 0x0202
    }

    /**
     * Lateinit, assigned in initView; reading it before that throws
     * UninitializedPropertyAccessException, so the observers and click handlers rely on initView
     * having run.
     */
    private lateinit var mOperationViewModel: CloudMaterialOperationViewModel

    override fun getLayoutResId(): Int {
        return R.layout.activity_mine_cloud_material
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        // Turned on so that bus events such as the one handled by uploadCloudMaterialSuccess can
        // reach this activity.
        activityConfig.isApplyRxBus = true
    }

    override fun initView() {
        ImmersionBar.with(this).apply {
            titleBar(R.id.clTop)
            statusBarColor(R.color.white)
            statusBarDarkFont(true)
            init()
        }
        val factory = Injection.provideViewModelFactory()
        mOperationViewModel =
            ViewModelProvider(this, factory).get(CloudMaterialOperationViewModel::class.java)
        tvMultiSelect.round(10f, getResColor(R.color.colorThemeColor))
        ivBack.setOnClickListener(this)
        tvMultiSelect.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        ivUpload.setOnClickListener(this)
        tvUpload.setOnClickListener(this)
        vTlBg.setOnClickListener(this)
        // Deleting returns to normal mode and asks for a data reload, saving only returns to
        // normal mode, and any other bottom-bar operation is forwarded unchanged, each tagged with
        // the current tab's media type.
        shareBtmView.apply {
            setDeleteCallback {
                mOperationViewModel.mOperationObserver.value =
                    Pair(visibleMediaType, BaseCloudMaterialAdapter.NORMAL_MODE_AND_UPDATE_DATA)
            }
            setSaveFinishCallback {
                mOperationViewModel.mOperationObserver.value =
                    Pair(visibleMediaType, BaseCloudMaterialAdapter.NORMAL_MODE)
            }
            setOperateDataCallback {
                mOperationViewModel.mOperationObserver.value = Pair(visibleMediaType, it)
            }

        }

    }

    /**
     * Maps the ViewPager page to a media type: page 0 gives 2, 1 gives 3, 2 gives 1 and 3 gives 0.
     * Any index outside 0..3 falls through to -1.
     */
    val visibleMediaType: Int
        get() {
            when (vp.currentItem) {
                0 -> {
                    return 2
                }
                1 -> {
                    return 3
                }
                2 -> {
                    return 1
                }
                3 -> {
                    return 0
                }
            }
            return -1

        }

    override fun initVM(): EmptyViewModel {
        val factory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, factory).get(EmptyViewModel::class.java)
    }

    override fun initData() {
        // With four pages and a limit of 4, every fragment stays alive, so switching tabs does not
        // rebuild a page or lose its selection state.
        vp.offscreenPageLimit = 4
        vp.adapter =
                CommonViewPagerAdapter(supportFragmentManager, tabs, fragments)
        tabLayout.setupWithViewPager(vp)
    }

    override fun initObserve() {
        // Both normal-mode codes restore the normal UI, and SELECTOR_MODE switches to selection.
        // Other codes, such as ALL_SELECT or DELETE_SELECTED_DATA, leave the toolbar as it is.
        mOperationViewModel.mOperationObserver.observe(this, Observer {
            when (it.second) {
                BaseCloudMaterialAdapter.NORMAL_MODE,
                BaseCloudMaterialAdapter.NORMAL_MODE_AND_UPDATE_DATA -> enterNormalMode()
                BaseCloudMaterialAdapter.SELECTOR_MODE -> enterSelectorMode()
            }
        })
        mOperationViewModel.mSelectedNumObserver.observe(this, Observer {
            updateSelectedText(it)
        })
        // The selected list goes to the bottom bar first, and then the last posted operation
        // decides whether a delete or a save runs on it. Any other operation only refreshes the
        // data. The cast to ArrayList is unchecked.
        mOperationViewModel.mSelectedDataObserver.observe(this, Observer {
            shareBtmView.setMaterialData(it as ArrayList<MediaMaterial>)
            if (mOperationViewModel.mOperationObserver.value?.second == BaseCloudMaterialAdapter.DELETE_SELECTED_DATA) {
                shareBtmView.deleteOperate()
            } else if (mOperationViewModel.mOperationObserver.value?.second == BaseCloudMaterialAdapter.SAVE_SELECTED_DATA) {
                shareBtmView.saveOperate()
            }
        })
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                finish()
            }
            R.id.tvMultiSelect -> {
                // The first tap enters selector mode. Each later tap while in selector or
                // all-select mode posts ALL_SELECT again.
                if (mOperationViewModel.mOperationObserver.value?.second == BaseCloudMaterialAdapter.SELECTOR_MODE
                    || mOperationViewModel.mOperationObserver.value?.second == BaseCloudMaterialAdapter.ALL_SELECT
                ) {
                    mOperationViewModel.mOperationObserver.value =
                        Pair(visibleMediaType, BaseCloudMaterialAdapter.ALL_SELECT)
                } else {
                    mOperationViewModel.mOperationObserver.value =
                        Pair(visibleMediaType, BaseCloudMaterialAdapter.SELECTOR_MODE)
                }

            }
            R.id.tvCancel -> {
                mOperationViewModel.mOperationObserver.value =
                    Pair(visibleMediaType, BaseCloudMaterialAdapter.NORMAL_MODE)
            }
            R.id.ivUpload, R.id.tvUpload -> {
                // The dialog calls openUploadView with the type the user picks.
                CloudUploadSelectDialog(this, ::openUploadView).show()
            }
        }
        // Runs for every click, including ids with no branch above, such as vTlBg.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    private fun enterNormalMode() {
        tvTitle.isVisible = true
        ivBack.isVisible = true
        ivUpload.isVisible = true
        tvUpload.isVisible = true
        tvMultiSelect.text = getString(R.string.multi_select)
        tvCancel.isGone = true
        tvSelectedNum.isGone = true
        shareBtmView.isGone = true
        vTlBg.isGone = true
        tabLayout.alpha = 1f
        // Paging is re-enabled here and disabled in enterSelectorMode, so a selection cannot span
        // tabs.
        vp.setScrollEnable(true)
    }

    private fun enterSelectorMode() {
        tvTitle.isGone = true
        ivBack.isGone = true
        ivUpload.isGone = true
        tvUpload.isGone = true
        tvMultiSelect.text = getString(R.string.all_select)
        tvCancel.isVisible = true
        tvSelectedNum.isVisible = true
        shareBtmView.isVisible = true
        // Tells the bottom bar which media type the selection belongs to, taken from the tab
        // visible when selection starts.
        shareBtmView.setMediaType(visibleMediaType)
        vTlBg.isVisible = true
        // Resets the count to 0, which also disables the delete and download buttons until
        // something is picked.
        updateSelectedText(0)
        tabLayout.alpha = 0.6f
        vp.setScrollEnable(false)
    }

    @SuppressLint("SetTextI18n")
    private fun updateSelectedText(num: Int) {
        // The span covers the text from the first space up to the last space. For a text like
        // "Selected 3 items", the indexes are 8 and 10, so " 3" is drawn black at 16dp.
        val format = String.format(getString(R.string.selected_cloud_material_format), num)
        val startIndex = format.indexOf(" ")
        val endIndex = format.lastIndexOf(" ")
        val span = SpannableString(format)
        span.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.color_text_black)),
                startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(
                AbsoluteSizeSpan(dp2px(16f)),
                startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvSelectedNum.text = span
        // Delete and download are enabled only when at least one item is selected.
        shareBtmView.setDeleteBtnEnable(num > 0)
        shareBtmView.setDownloadBtnEnable(num > 0)
    }


    /**
     * The type values match the tab media types: 1 is a recording, 2 images, 3 video and 0 music.
     * The audio picker receives MEDIA_TYPE 5 for recordings and 4 for music.
     */
    private fun openUploadView(type: Int) {
        when (type) {
            1 ->
                // 声音素材
                startActivityForResult(Intent(this, LocalAudioActivity::class.java).apply {
                    putExtras(
                            bundleOf(
                                    "MEDIA_TYPE" to 5
                            )
                    )
                }, CHOOSE_REQUEST_RECORD)
            // Up to 9 images, GIFs allowed and no cropping, with a compression limit of 2 * 1024 =
            // 2048 KB. The result arrives with request code 189.
            2 ->
                //图片素材
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .isGif(true)
                        .multipleChoose(true)
                        .maxSelectNum(9)
                        .enableCrop(false)
                        .compressMaxKB(2 * 1024)
                        .forResult(189)
            // A single video with a 20 * 1024 = 20480 KB limit, returned with request code 190.
            3 ->
                //视频素材
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofVideo())
                        .isGif(true)
                        .multipleChoose(true)
                        .maxSelectNum(1)
                        .enableCrop(false)
                        .compressMaxKB(20 * 1024)
                        .forResult(190)
            0 ->
                startActivityForResult(Intent(this, LocalAudioActivity::class.java).apply {
                    putExtras(bundleOf(
                            "MEDIA_TYPE" to 4
                    ))
                }, CHOOSE_REQUEST_MUSIC)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks start nothing. A RESULT_OK for any other request code still reaches the
        // service call below, with an empty list.
        if (resultCode == Activity.RESULT_OK) {
            val uploadList = arrayListOf<UploadCloudData>()
            if (requestCode == 189 || requestCode == 190) {
                val images = PictureSelector.obtainMultipleResult(data)
                // Each picked gallery item becomes one upload entry carrying its path, duration,
                // width and height.
                uploadList.addAll(images.map {
                    UploadCloudData(
                            it.path, it.duration, width = it.width, height = it.height
                    )
                })
            } else if (requestCode == CHOOSE_REQUEST_MUSIC || requestCode == CHOOSE_REQUEST_RECORD) {
                // A missing intent or missing extra throws TypeCastException instead of producing
                // an empty upload.
                val mediaMaterial =
                    (data?.getSerializableExtra("extra_result_media") as MediaMaterial?)
                        ?: throw TypeCastException(
                            "null cannot be cast to non-null type com.jalvetec.laihuabase.model" +
                                ".MediaMaterial"
                        )
                mediaMaterial.let {
                    uploadList.add(
                            UploadCloudData(it.url, (it.duration * 1000).toLong(),
                                    audioName = it.title,
                                    materialType = if (requestCode == CHOOSE_REQUEST_MUSIC) 0 else 1,
                                    audioAuthor = it.author))
                }
            }

            // 启动多文件上传服务
            MultiFileUploadService.startMultiFileUploadService(this, uploadList)
        }
    }

    /**
     * Handler for bus code 20882. It returns to normal mode and asks the visible tab's type to
     * reload its data.
     */
    @Subscribe(code = 20882)
    fun uploadCloudMaterialSuccess() {
        // 云储存上传成功
        mOperationViewModel.mOperationObserver.value =
            Pair(visibleMediaType, BaseCloudMaterialAdapter.NORMAL_MODE_AND_UPDATE_DATA)
    }
}
