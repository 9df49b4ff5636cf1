/*
 * Base video share data that builds a per-platform link and a mini-program path from videoId;
 * subclasses override both builders.
 */
package com.jalvetec.video.share

import android.net.Uri
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * @description: 视频分享数据
 */

open class ShareVideoData(
        var videoId: String = "",
        var url: String? = null,
        var direction: Int? = null
) : ShareData() {

    open fun getUmMinType(): String {
        return "1"
    }

    override fun getRealShareUrl(platform: SHARE_MEDIA): String {
        val shareTitle = when (platform) {
            SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE -> ""
            else -> Uri.encode(title)
        }

        // Group shares use app/share, and other shares use mobile/ishare with type=1.
        return if (isGroup)
            "${UrlHelper.shareBaseUrl}/app/share?vid=$videoId&group=${isGroup}&temp=false&title=$shareTitle"
        else
            "${UrlHelper.shareBaseUrl}/mobile/ishare?id=$videoId&type=1&title=$shareTitle"
    }

    /**
     * Rebuilt on each read from videoId and getUmMinType(), so videoId abc gives
     * MINI_PROGRAM_PATH?vid=abc&type=1.
     */
    var umMinPath: String = ""
        get() = "${ValueOf.WEIXIN.MINI_PROGRAM_PATH}?vid=${videoId}&type=${getUmMinType()}"
}
