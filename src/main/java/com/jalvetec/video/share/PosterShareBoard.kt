/*
 * Shows a poster image above a row of share icons, inside a centred window that is full width and
 * as tall as its content. initView decodes the cover file off the main thread, then sizes and
 * shows it. Each icon either shares the cover path through shareHelper or, for the MORE entry,
 * saves the decoded bitmap to the gallery. Both outcomes report through eventCallback with the
 * page name from the intent's PosterShareData. onDestroy releases UMShareAPI, disposes the decode
 * subscription and recycles mBg.
 */
package com.jalvetec.video.share

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.ActivityConfig
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.video.R
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_poster_share.*

class PosterShareBoard : BaseVMActivity<EmptyViewModel>() {
    companion object {
        const val DATA_KEY = "posterDataKey"
        /**
         * Height-to-width limit: portrait images taller than this are shown at a fixed 9:16
         * instead of their own ratio.
         */
        const val SCALE_16_9 = 1.77f
    }

    override fun initVM(): EmptyViewModel = EmptyViewModel()
    // Decoded cover, null until the background decode finishes or if decoding fails; while null,
    // the save icon does nothing.
    var mBg: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window size and gravity are set before the base onCreate runs.
        setLayout()
        super.onCreate(savedInstanceState)
    }

    private val iconShareList by lazy {
        // Insertion order sets the left-to-right icon order; each drawable key maps to the
        // platform it shares to, and MORE means save locally.
        linkedMapOf(
                R.drawable.icon_wechat_s to SHARE_MEDIA.WEIXIN,
                R.drawable.icon_timeline_s to SHARE_MEDIA.WEIXIN_CIRCLE,
                R.drawable.icon_qzone_s to SHARE_MEDIA.QZONE,
                R.drawable.icon_qq_s to SHARE_MEDIA.QQ,
                R.drawable.icon_share_download to SHARE_MEDIA.MORE
        )
    }

    private val shareData: PosterShareData by lazy {
        intent.getSerializableExtra(DATA_KEY) as PosterShareData
    }

    private val shareHelper: ShareHelper by lazy {
        ShareHelper(this).apply {
            // Success and failure report under the same event id, differing only in the status
            // string.
            onSuccess {
                eventCallback("callback_poster_share_from_id", "success", it, shareData.pageName)
            }
            errorWithPlatform = { platform, e ->
                eventCallback("callback_poster_share_from_id", "failure", platform, shareData.pageName)
            }
        }
    }

    override fun initView() {
        poster_share_layout.removeAllViews()
        poster_share_layout.round(5f)
        for (i in iconShareList) {
            // Zero width with weight 1 gives each icon an equal share of the row.
            poster_share_layout.addView(generateImageIcon(i.key), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        img_poster_close.click {
            onBackPressed()
        }

        // Decoding runs on the io scheduler and stores its result in mBg as a side effect; the
        // subscriber reads mBg back on the main thread.
        mDisposable = Observable.fromCallable {
            mBg = BitmapFactory.decodeFile(shareData.cover)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    mBg?.let { bitmap ->
                        if (bitmap.height > bitmap.width) {
                            // 当图片为长图时，将图片自适应高度
                            val layoutParams = img_poster_cover.layoutParams as ConstraintLayout.LayoutParams
                            // Example: 1080x2400 gives 2.22, above the limit, so the ratio is
                            // 9:16; 1080x1620 gives 1.5, so the ratio becomes 1080:1620. Landscape
                            // or square images keep the layout's own ratio.
                            if (bitmap.height * 1f / bitmap.width > SCALE_16_9) {
                                layoutParams.dimensionRatio = "H,9:16"
                            } else {
                                layoutParams.dimensionRatio = "H,${bitmap.width}:${bitmap.height}"
                            }
                        }
                        img_poster_cover.setImageBitmap(bitmap)
                    }

                }
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isHideNavigation = true
        activityConfig.isStatusBarTransparent = true
    }

    private fun generateImageIcon(drawable: Int): ImageView {
        val iv = ImageView(this)
        iv.setImageResource(drawable)
        iv.click {
            // Other platforms get the cover file path as the share URL; the !! holds because
            // drawable always comes from the map's keys.
            if (iconShareList[drawable] != SHARE_MEDIA.MORE) {
                val shareImageData = ShareImgData()
                shareImageData.shareUrl = shareData.cover
                shareHelper.shareImg(shareImageData, iconShareList[drawable]!!)
            } else {
                // Saving needs the decoded bitmap, so a tap before decoding finishes is ignored;
                // the toast and the success event run in the save callback.
                mBg?.let { bitmap ->
                    FileTools.saveImageToGallery(this,
                            bitmap,
                            StorageConstants.IMAGE_CACHE_PATH) {
                        toastS(R.string.poster_save_file)
                        eventCallback("callback_poster_share_from_id",
                                "success",
                                iconShareList[drawable]!!,
                                shareData.pageName)
                    }
                }
            }

        }
        return iv
    }

    override fun initData() {
    }

    override fun initObserve() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results so the share SDK can finish flows it launched in other activities.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        // Applies fade animations to the transition when this screen leaves the foreground.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        UMShareAPI.get(this).release()
        // mDisposable is only assigned in initView, so the check covers a destroy that happens
        // before initView ran.
        if (this::mDisposable.isInitialized && !mDisposable.isDisposed) {
            mDisposable.dispose()
        }
        ImageUtils.recycle(mBg)
    }

    private fun setLayout() {
        val window = window
        window?.run {
            decorView.setPadding(0, 0, 0, 0)
            // Full width and content height; reassigning attributes makes the window apply the
            // changed values.
            attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }.also {
                attributes = it
            }
            setGravity(Gravity.CENTER)
            //设置软键盘
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    // Holds the cover decode subscription so onDestroy can cancel it.
    lateinit var mDisposable: Disposable

    override fun getLayoutResId(): Int = R.layout.activity_poster_share
}
