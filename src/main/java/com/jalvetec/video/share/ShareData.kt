/*
 * Base serializable share payload whose link and cover image subclasses can override. By default
 * the link is shareUrl for every platform, and the cover falls back to the app icon.
 */
package com.jalvetec.video.share

import android.app.Activity
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.video.R
import com.tencent.connect.UserInfo
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import java.io.Serializable

open class ShareData(
    var shareUrl: String,
    var title: String = "",
    var description: String = "",
    var cover: String = "",
    var isGroup: Boolean = false,
    var page: String = "",
    var showDownload: Boolean = false,
    var userInfo: UserInfo? = null,
    //是否显示个人秀入口
    var isShowIndividuation: Boolean = false,
    //第三方直接发送视频的视频路径
    var videoFilePath: String? = null,
    var showTiktok: Boolean = true,
    //是否需要展示运营按钮
    var needOperate: Boolean = false,
    var id: String = "",
    var shareType: String = "作品",
    var source: String = "作品页"
) : Serializable {

    /**
     * Supplies empty shareUrl, title and description plus all other defaults, which is what
     * ShareCustomData uses.
     */
    constructor() : this("", "", "")

    open fun getRealShareUrl(platform: SHARE_MEDIA = SHARE_MEDIA.MORE): String {
        return shareUrl
    }

    /**
     * A blank cover, including whitespace only, uses the launcher icon; otherwise the cover passes
     * through getRealUrl first.
     */
    open fun getCoverUmImg(activity: Activity): UMImage {
        return if (cover.isBlank()) {
            UMImage(activity, R.mipmap.ic_launcher)
        } else {
            UMImage(activity, getRealUrl(cover))
        }
    }
}
