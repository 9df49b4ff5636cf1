/*
 * Sends share content from an Activity to social platforms through Umeng ShareAction, the TikTok
 * open SDK, or a poster image rendered on the device. There are two entry paths: doShare takes a
 * ShareData and picks a handler from a table keyed by its runtime class, while shareFunction takes
 * a ShareBean and branches on an integer share type. Handlers build UMWeb, UMVideo, UMImage or
 * WeChat mini-program UMMin media, and all of them pass the same lazily created listener. That
 * listener forwards platform events to the callbacks registered through the chainable onX methods.
 * The poster path renders and saves a bitmap off the main thread, then opens PosterShareBoard with
 * the saved file path.
 */
package com.jalvetec.video.share

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.bytedance.sdk.open.aweme.TikTokOpenApiFactory
import com.bytedance.sdk.open.aweme.api.TiktokOpenApi
import com.bytedance.sdk.open.aweme.base.TikTokMediaContent
import com.bytedance.sdk.open.aweme.base.TikTokVideoObject
import com.bytedance.sdk.open.aweme.share.Share
import com.jalvetec.business.http.loadMaterialFile
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import com.umeng.socialize.media.UMVideo
import com.umeng.socialize.media.UMWeb
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * One instance is bound to a single Activity, which is used for every ShareAction, UMImage, Toast
 * and the TikTok API. Register callbacks before starting a share, because the listener reads the
 * callback fields only when the platform reports back.
 */
class ShareHelper(internal var activity: Activity)  {

    private val TAG = javaClass.simpleName
    /**
     * The default no-op callbacks let the listener invoke these fields unconditionally, with no
     * null checks.
     */
    private var success : (SHARE_MEDIA) -> Unit = {}
    private var error : (Throwable)->Unit = {}
    private var cancel: (SHARE_MEDIA) -> Unit = {}
    private var start: (SHARE_MEDIA) -> Unit = {}
    /**
     * This field is public, unlike the other callbacks, and it receives both the platform and the
     * error whenever a share fails.
     */
    var errorWithPlatform: (SHARE_MEDIA, Throwable) -> Unit = {_,_->}

    /**
     * Each onX setter returns this, so calls can be chained. For example,
     * ShareHelper(a).onSuccess{..}.onError{..} is followed by doShare(data, platform).
     */
    fun onSuccess(success : (SHARE_MEDIA) -> Unit) : ShareHelper{
        this.success = success
        return this
    }

    fun onError(error : (Throwable)->Unit) : ShareHelper{
        this.error = error
        return this
    }

    fun onCancel(cancel: (SHARE_MEDIA) -> Unit) : ShareHelper{
        this.cancel = cancel
        return this
    }

    fun onStart(start: (SHARE_MEDIA) -> Unit) : ShareHelper {
        this.start = start
        return this
    }

    /**
     * The table is looked up with shareData.javaClass, so it matches exact classes only. A
     * ShareData subclass missing from this table gets no handler, and nothing happens for it apart
     * from the doShare property hook.
     */
    private val dataClassFun by lazy {
        hashMapOf<Class<out ShareData> , (ShareData,SHARE_MEDIA)->Unit>(
            ShareVideoData::class.java to  ::shareVideo,
            ShareCollegeData::class.java to   ::shareVideo,
            ShareLessonsData::class.java to ::shareLesson,
            ShareFindData::class.java to  ::shareVideo,
            ShareTemplateData::class.java to ::shareTemplate,
            ShareCustomData::class.java to ::customShare,
            ShareImgData::class.java to ::shareImg,
            ShareData::class.java to ::shareUrl,
            ShareOfflineData::class.java to ::shareUrl,
            ShareNewTemplateData::class.java to ::shareNewTemplate
        )
    }

    /**
     * This is a caller-replaceable hook that doShare runs before the class-specific handler for
     * every platform other than TIKTOK.
     */
    var doShare: (ShareData,SHARE_MEDIA) -> Unit = {_,_->}

    /**
     * This field remembers the data from the latest doShare call so that saveUserShareWorksMark
     * can examine it once a success result arrives. It is assigned only in doShare.
     */
    private var mShareData : ShareData? = null

    fun doShare(shareData: ShareData, platform: SHARE_MEDIA){
        mShareData = shareData
        // TIKTOK bypasses both the hook and the class table, and it shares the local video file
        // path directly.
        if (platform == TIKTOK) {
            shareTiktokVideo(shareData)
        } else {
            doShare.invoke(shareData,platform)
            // When the class is unknown, the safe call yields null and no share is started.
            dataClassFun[shareData.javaClass]?.invoke(shareData,platform)
        }
    }

    /**
     * This handler always sends a UMVideo link, with no mini-program branch, even on WEIXIN.
     */
    private fun shareLesson(shareData: ShareData?,platform: SHARE_MEDIA ) {
        trackShareEvent(shareData,platform)
        val share = shareData as ShareVideoData
        val realUrl = shareData.getRealShareUrl(platform)
        shareUmVideo(realUrl, share.title,share.getCoverUmImg(activity),shareDescription(platform, share.description,share.isGroup),platform)
    }

    /**
     * Non-group content shared to WEIXIN opens as a WeChat mini-program card using the data's
     * umMinPath. Group content, and every other platform, is sent as a UMVideo link instead.
     */
    private fun shareVideo(shareData: ShareData?, platform: SHARE_MEDIA) {
        trackShareEvent(shareData,platform)
        val shareVideo = shareData as ShareVideoData
        val realUrl = shareData.getRealShareUrl(platform)
        if (!shareVideo.isGroup && platform == SHARE_MEDIA.WEIXIN) {
            shareUmWechatMin(realUrl, shareData.title,shareData.getCoverUmImg(activity), shareDescription(platform, shareData.description,shareVideo.isGroup), shareVideo.videoId,shareVideo.umMinPath,platform)
        } else {
            shareUmVideo(realUrl, shareVideo.title,shareVideo.getCoverUmImg(activity),shareDescription(platform, shareVideo.description,shareVideo.isGroup),platform)
        }
    }

    /**
     * This builds a TikTok share request that holds either zero or one video path, and it uses the
     * description as the hashtag text. When videoFilePath is null or empty, the request carries an
     * empty path list.
     */
    private fun shareTiktokVideo(shareData: ShareData){
        trackShareEvent(shareData,SHARE_MEDIA.WHATSAPP)
        val share = Share.Request()
        val mediaObject = TikTokVideoObject()
        val list = ArrayList<String>()
        if (!shareData.videoFilePath.isNullOrEmpty()){
            list.add(shareData.videoFilePath!!)
        }
        mediaObject.mVideoPaths = list
        val video = TikTokMediaContent()
        video.mMediaObject = mediaObject
        share.mMediaContent = video
        share.mHashTag = shareData.description
        tiktokOpenApi.share(share)
    }

    /**
     * This handler applies the same WEIXIN mini-program versus UMVideo rule as shareVideo, but
     * reads the fields from ShareTemplateData.
     */
    private fun shareTemplate(shareData: ShareData?, platform: SHARE_MEDIA) {
        trackShareEvent(shareData,platform)
        val shareTemplate = shareData as ShareTemplateData
        val realUrl = shareTemplate.getRealShareUrl(platform)
        if (!shareTemplate.isGroup && platform == SHARE_MEDIA.WEIXIN) {
            shareUmWechatMin(realUrl, shareData.title,shareData.getCoverUmImg(activity), shareDescription(platform, shareData.description,shareTemplate.isGroup), shareTemplate.videoId,shareTemplate.umMinPath,platform)
        } else {
            shareUmVideo(realUrl, shareTemplate.title,shareTemplate.getCoverUmImg(activity),shareDescription(platform, shareTemplate.description,shareTemplate.isGroup),platform)
        }
    }

    /**
     * This handler applies the same WEIXIN mini-program versus UMVideo rule as shareVideo, but
     * reads the fields from ShareNewTemplateData.
     */
    private fun shareNewTemplate(shareData: ShareData?, platform: SHARE_MEDIA) {
        trackShareEvent(shareData,platform)
        val shareNewTemplate = shareData as ShareNewTemplateData
        val realUrl = shareNewTemplate.getRealShareUrl(platform)
        if (!shareNewTemplate.isGroup && platform == SHARE_MEDIA.WEIXIN) {
            shareUmWechatMin(realUrl, shareData.title,shareData.getCoverUmImg(activity), shareDescription(platform, shareData.description,shareNewTemplate.isGroup), shareNewTemplate.videoId,shareNewTemplate.umMinPath,platform)
        } else {
            shareUmVideo(realUrl, shareNewTemplate.title,shareNewTemplate.getCoverUmImg(activity),shareDescription(platform, shareNewTemplate.description,shareNewTemplate.isGroup),platform)
        }
    }

    /**
     * Here the mini-program branch depends on isShowLinkButton instead of isGroup. When a link
     * button should be shown, WEIXIN falls back to the UMVideo link.
     */
    private fun customShare(shareData: ShareData?, platform: SHARE_MEDIA) {
        trackShareEvent(shareData,platform)
        val shareCustom = shareData as ShareCustomData
        val realUrl = shareCustom.getRealShareUrl(platform)
        if (platform == SHARE_MEDIA.WEIXIN && !shareCustom.isShowLinkButton) {
            // For example, a vid of "abc" produces MINI_PROGRAM_PATH + "?vid=abc&type=8".
            val path = ValueOf.WEIXIN.MINI_PROGRAM_PATH + "?vid=${shareCustom.getVid()}&type=8"
            shareUmWechatMin(realUrl, shareData.title,shareData.getCoverUmImg(activity), shareDescription(platform, shareData.description), shareCustom.getVid(),path,platform)
        } else {
            shareUmVideo(realUrl, shareCustom.title,shareCustom.getCoverUmImg(activity),shareDescription(platform, shareCustom.description),platform)
        }
    }

    /**
     * This shares the raw shareUrl as a web page. Unlike the video handlers, it does not call
     * getRealShareUrl.
     */
    private fun shareUrl(shareData: ShareData, platform: SHARE_MEDIA){
        trackShareEvent(shareData,platform)
        val umWeb = UMWeb(shareData.shareUrl)
        umWeb.setTitle(shareData.title)
        umWeb.setDescription(shareDescription(platform, shareData.description))
        umWeb.setThumb(shareData.getCoverUmImg(activity))
        ShareAction(activity)
            .setPlatform(platform)
            .withMedia(umWeb)
            .setCallback(shareListener)
            .share()
    }

    fun shareImg(shareData: ShareData, platform: SHARE_MEDIA){
        trackShareEvent(shareData,platform)
        val shareImgData = shareData as ShareImgData
        val shareImgUrl = shareImgData.shareUrl
        // When the string names an existing file, the image is loaded from disk. Otherwise the
        // string is passed to UMImage as a URL.
        val img = if (isExistFile(shareImgUrl)) {
            UMImage(activity, File(shareImgUrl))
        } else {
            UMImage(activity, shareImgUrl)
        }
        // The thumbnail is built from the same source, using the same file-or-URL rule as the main
        // image.
        val cover = if (isExistFile(shareImgUrl)) {
            UMImage(activity, File(shareImgUrl))
        } else {
            UMImage(activity, shareImgUrl)
        }
        img.title = shareImgData.title
        img.description = shareImgData.description
        img.setThumb(cover)
        ShareAction(activity)
            .setPlatform(platform)
            .withMedia(img)
            .setCallback(shareListener)
            .share()
    }


    /**
     * The mini-program card still carries shareUrl, while userName selects the mini program by its
     * configured ID. The path parameter defaults to "", which leaves the target page unset.
     */
    private fun shareUmWechatMin(shareUrl: String, title: String, cover: UMImage, des: String, vid: String,path:String = "",platform: SHARE_MEDIA) {
        val umMin = UMMin(shareUrl)
        umMin.setThumb(cover)
        umMin.title = title//标题
        umMin.description = des//描述
        umMin.path = path//指定小程序页面路径
        JalvetecLogger.d("shareUrl = ${umMin.path}")
        umMin.userName = ValueOf.WEIXIN.MINI_PROGRAM_ID
        ShareAction(activity)
            .withMedia(umMin)
            .setPlatform(platform)
            .setCallback(shareListener)
            .share()
    }

    /**
     * This sends both plain text (the title) and a UMVideo through a single ShareAction.
     */
    private fun shareUmVideo(shareUrl: String, title: String, cover : UMImage, des: String, platform: SHARE_MEDIA) {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("shareUmVideo => $shareUrl")
        val umVideo = UMVideo(shareUrl)
        umVideo.title = title //标题
        umVideo.setThumb(cover) //缩略图
        umVideo.description = des //描述
        ShareAction(activity)
            .setPlatform(platform)
            .withText(title)
            .withMedia(umVideo)
            .setCallback(shareListener)
            .share()
    }

    /**
     * This single lazily created listener is shared by every ShareAction built here. It only
     * forwards events to the callback fields, apart from showing a toast on error and on success.
     */
    private val shareListener by lazy {
        object : UMShareListener{
            override fun onError(platform: SHARE_MEDIA, t: Throwable) {
                error.invoke(t)
                errorWithPlatform.invoke(platform,t)
                Toast.makeText(activity, "分享失败${t.message}", Toast.LENGTH_LONG).show()
            }

            override fun onCancel(platform: SHARE_MEDIA) {
                cancel.invoke(platform)
            }

            override fun onStart(platform: SHARE_MEDIA) {
                start.invoke(platform)
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("start share!")
            }

            /**
             * The toast is shown after success is invoked. saveUserShareWorksMark then records
             * task progress based on mShareData.
             */
            override fun onResult(platform: SHARE_MEDIA) {
                success.invoke(platform)
                Toast.makeText(activity, "分享成功", Toast.LENGTH_LONG).show()
                saveUserShareWorksMark()
            }

        }
    }

    /**
     * 保存用户的是否分享作品
     * 用于任务中分享作品
     */
    private fun saveUserShareWorksMark() {
        // ShareVideoData records SHARE_WORKS only while sIsClickShareWorks is set, and then clears
        // it, so each click is counted once. Any other data records SHARE_APP only when its
        // shareUrl equals the app download URL.
        if (mShareData != null) {
            if (mShareData is ShareVideoData) {//如果是分享作品或者微课
                if (sIsClickShareWorks) {
                    savePrivilegeKeyDate(PrivilegeKey.SHARE_WORKS)
                    sIsClickShareWorks = false
                }
            } else {//分享app
                if (UrlHelper.appDownload == mShareData!!.shareUrl) {
                    savePrivilegeKeyDate(PrivilegeKey.SHARE_APP)
                }
            }
        }
    }

    /**
     * This is the ShareBean counterpart of the web-page share. A missing description falls back to
     * the default text, and a missing cover falls back to the launcher icon.
     */
    private fun shareUrl(url: String, title: String, des: String?, cover: String?, platform: SHARE_MEDIA) {
        val UMWeb = UMWeb(url)
        UMWeb.title = title //标题
        UMWeb.description = getShareDes(des) //描述
        UMWeb.setThumb(getShareCover(cover))
        ShareAction(activity)
            .setPlatform(platform)
            .withMedia(UMWeb)
            .setCallback(shareListener)
            .share()
    }

    /**
     * Share types TEMPLATE, FIND_DETAIL and CREATION go through the WeChat mini program when
     * shared to WEIXIN. Every other combination is sent as a UMVideo.
     */
    private fun shareVideo(url: String, title: String, des: String?, cover: String?, platform: SHARE_MEDIA, shareType: Int = 0, minTypePath: String = "") {
        // 微信渠道下类型 1、2、4 走小程序分享
        if((shareType == SHARE_TYPE_TEMPLATE || shareType == SHARE_TYPE_FIND_DETAIL || shareType == SHARE_TYPE_CREATION) && platform == SHARE_MEDIA.WEIXIN) {
            // In this branch the description is used as given, without the getShareDes fallback
            // that the video branch applies.
            val umMin = UMMin(url)
            umMin.setThumb(getShareCover(cover))
            umMin.title = title //标题
            umMin.description = des //描述
            umMin.path = minTypePath //指定小程序页面路径
            umMin.userName = ValueOf.WEIXIN.MINI_PROGRAM_ID
            ShareAction(activity)
                .withMedia(umMin)
                .setPlatform(platform)
                .setCallback(shareListener)
                .share()

        } else { //其它情况分享视频
            val umVideo = UMVideo(url)
            umVideo.title = title //标题
            umVideo.description = getShareDes(des) //描述
            umVideo.setThumb(getShareCover(cover))
            ShareAction(activity)
                .setPlatform(platform)
                .withText(title)
                .withMedia(umVideo)
                .setCallback(shareListener)
                .share()
        }
    }


    /**
     * This property is created when the helper is constructed, using the Activity that was passed
     * in.
     */
    private val tiktokOpenApi: TiktokOpenApi = TikTokOpenApiFactory.create(activity, 1)


    /**
     * This works like the ShareData TikTok share, but it takes the path from localPath.
     */
    private fun shareTiktokVideo(bean: ShareBean) {

        val share = Share.Request()
        val mediaObject = TikTokVideoObject()
        val list = ArrayList<String>()
        if (!bean.localPath.isNullOrEmpty()){
            list.add(bean.localPath!!)
        }
        mediaObject.mVideoPaths = list
        val video = TikTokMediaContent()
        video.mMediaObject = mediaObject
        share.mMediaContent = video
        share.mHashTag = bean.description
        tiktokOpenApi.share(share)
    }


    /****
     * 生成海报并打开海报分享页
     */
    private fun sharePoster(activity: AppCompatActivity?, bean: ShareBean, shareType: Int) {
        // A null activity, or a share type that is not listed below, shows an error toast and
        // returns before any poster work starts.
        if (activity == null) {
            ToastUtils.show(getS(R.string.share_data_error))
            return
        }
        val imgUrl = ArrayList<String>()
        val orientation: ValueOf.TemplateOptimized.Orientation
        // imgUrl always ends up holding two entries in order: an avatar URL first and a cover
        // second, and creativePoster reads them by index. For H5 the avatar entry is an empty
        // string. A null cover or userName throws.
        when (shareType) {
            SHARE_TYPE_TEMPLATE, SHARE_TYPE_CREATION,
            SHARE_TYPE_CREATION_WEB, SHARE_TYPE_FIND_DETAIL, SHARE_TYPE_LESSONS -> {
                imgUrl.add(bean.avatarUrl.getRealUrl())
                imgUrl.add(bean.cover!!)
                // For example, a bean whose orientation equals Vertical.value maps to Vertical.
                // Any value that matches neither Horizontal nor Vertical becomes Square.
                orientation = when (bean.orientation) {
                    ValueOf.TemplateOptimized.Orientation.Horizontal.value -> ValueOf.TemplateOptimized.Orientation.Horizontal
                    ValueOf.TemplateOptimized.Orientation.Vertical.value -> ValueOf.TemplateOptimized.Orientation.Vertical
                    else -> ValueOf.TemplateOptimized.Orientation.Square
                }
            }
            SHARE_TYPE_H5 -> {
                imgUrl.add("")
                imgUrl.add(bean.cover!!)
                orientation = ValueOf.TemplateOptimized.Orientation.Square
            }
            else -> {ToastUtils.show(getS(R.string.share_data_error));return}
        }
        // The QR link embedded in the poster uses type=8 for templates and type=1 for every other
        // accepted type.
        val shareUrl = if (shareType == SHARE_TYPE_TEMPLATE) { //判断分享类型
            "${UrlHelper.shareBaseUrl}/mobile/ishare?id=${bean.id}&type=8"
        } else {
            "${UrlHelper.shareBaseUrl}/mobile/ishare?id=${bean.id}&type=1"
        }
        JalvetecLogger.d("生成海报的URL $shareUrl")
        // The callback runs on the main thread. A non-empty path opens PosterShareBoard with a
        // fade transition, and a null or empty path shows an error dialog instead.
        creativePoster(imgUrl, orientation, bean.id, bean.title, bean.userName!!, shareUrl) {
                path ->
            if (!path.isNullOrEmpty()) {
                activity?.let {
                    val intent = Intent(it, PosterShareBoard::class.java)
                    intent.putExtras(bundleOf("posterDataKey" to PosterShareData(path, "")))
                    it.startActivity(intent)
                    it.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            } else {
                getDialogInstance(getS(R.string.i_know),getS(R.string.creative_poster_error),true)
                        .show(activity!!.supportFragmentManager,"")
            }
        }

    }


    /**
     * The poster is rendered on Schedulers.io and the result is delivered on the main thread.
     * callback receives either the saved poster path or null.
     */
    private fun creativePoster(imgUrl: ArrayList<String>, orientation: ValueOf.TemplateOptimized.Orientation,
                               id: String, title: String, userName: String, shareUrl: String,
                               callback: (String?) -> Unit) {
        Observable.fromCallable {
            val localPathList = ArrayList<String>()
            imgUrl.forEach {
                val localPath = CacheMgr.getFileLocalFilePath(it)
                // A file missing from the cache starts a loadMaterialFile download without waiting
                // for it. The expected cache path is then added anyway, so getPosterImg receives
                // the path whether or not the file has arrived.
                if (!FileTools.exists(localPath)) {
                    loadMaterialFile(it).subscribe({
                    }, { it.printStackTrace() })
                }
                localPathList.add(localPath)
            }
            // localPathList[0] is the avatar and localPathList[1] is the cover, matching the order
            // that sharePoster filled.
            val bitmap = getPosterImg(activity, orientation, localPathList[0],
                    localPathList[1], userName, title, shareUrl)
            var savePath: String? = null
            // Only a valid bitmap is saved, to CacheMgr.getPosterPath(id), and then recycled.
            // Otherwise savePath stays null.
            if (ImageUtils.isValidateBitmap(bitmap)) {
                val posterUrl = CacheMgr.getPosterPath(id)
                FileTools.saveToFile(bitmap!!, posterUrl)
                ImageUtils.recycle(bitmap)
                savePath = posterUrl
            }
            savePath
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback(it)
                }, {
                    it.printStackTrace()
                    callback(null)
                })
    }


    /**
     * This is the ShareBean entry point. It tracks the event first, then handles TIKTOK and POSTER
     * before looking at the share type. It does not set mShareData.
     */
    fun shareFunction(activity: AppCompatActivity?,
                      shareType: Int = 0, bean: ShareBean, platform : SHARE_MEDIA){
        trackShareEvent(shareType,bean.id,bean.title,bean.source,platform)
        if (platform == TIKTOK){
            shareTiktokVideo(bean)
        } else if (platform == POSTER){
            sharePoster(activity,bean,shareType)
        } else {
            // Types TEMPLATE, CREATION, CREATION_WEB, FIND_DETAIL and LESSONS go through
            // shareVideo, and H5 goes through shareUrl. UN_KNOW or any other value only shows a
            // toast.
            when (shareType) {
                SHARE_TYPE_TEMPLATE, SHARE_TYPE_CREATION,
                SHARE_TYPE_CREATION_WEB, SHARE_TYPE_FIND_DETAIL, SHARE_TYPE_LESSONS -> {
                    shareVideo(bean.getRealShareUrl(shareType,platform),bean.title,bean.description,bean.cover,platform,shareType,bean.getUmMinTypePath(shareType))
                }
                SHARE_TYPE_H5 -> {
                    shareUrl(bean.url,bean.title,bean.description,bean.cover,platform)
                }
                else -> {
                    ToastUtils.show(getS(R.string.share_type_error))
                }
            }
        }
    }

    /**
     * A null or empty description is replaced with the string R.string.share_des.
     */
    private fun getShareDes(des: String?): String? {
        return if (des.isNullOrEmpty()) getS(R.string.share_des)
        else des
    }

    /**
     * A null or blank cover falls back to the launcher icon. Otherwise the cover is resolved
     * through getRealUrl before it is loaded.
     */
    private fun getShareCover(cover: String?) : UMImage{
        return if (cover==null || cover.isBlank()) UMImage(activity, R.mipmap.ic_launcher)
        else UMImage(activity, cover.getRealUrl())
    }

    companion object {
        // app为专辑分享  精彩视频分享 、模板分享，微课分享,找教程分享
        const val SHARE_TYPE_UN_KNOW = 0
        const val SHARE_TYPE_TEMPLATE = 1
        const val SHARE_TYPE_CREATION = 2
        const val SHARE_TYPE_CREATION_WEB = 3
        const val SHARE_TYPE_FIND_DETAIL = 4
        const val SHARE_TYPE_LESSONS = 5
        const val SHARE_TYPE_H5 = 6
    }

}

/**
 * This builds a map of result, channel and page_name, where a null page becomes "".
 */
fun eventCallback(event: String, result: String, platform: SHARE_MEDIA, page: String?) {
    val map = mutableMapOf<String, Any>()
    map["result"] = result
    map["channel"] = platform.getShareChannel()
    map["page_name"] = page ?: ""
}

fun shareTitle(title: String): String {
    return LhStringUtils.getString(title)
}

/**
 * An empty description gets a default text. For example, with isGroup true and QQ or QZONE, a
 * blank des yields person_works_share. Every other case falls back to share_des.
 */
fun shareDescription(platfrom: SHARE_MEDIA, des: String?, isGroup: Boolean = false): String {
    val defaultDes =
        if (isGroup) {
            when (platfrom) {
                SHARE_MEDIA.QZONE, SHARE_MEDIA.QQ -> R.string.person_works_share.getS()
                else -> R.string.share_des.getS()
            }
        } else {
            R.string.share_des.getS()
        }
    // isNullOrBlank treats whitespace-only text as missing, so "  " also falls back to the
    // default.
    return if (des.isNullOrBlank()) defaultDes else des
}

fun ShareData?.getSource(): String {
    this?.isGroup
    return ""
}
