/*
 * Template share data that builds the ShareVideoData link shapes with temp=true and type=8, and
 * reports mini-program type 8.
 */
package com.jalvetec.video.share

import android.net.Uri
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * @Description: 模板分享
 */

class ShareTemplateData : ShareVideoData() {

    override fun getRealShareUrl(platform: SHARE_MEDIA): String {
        // QQ and QZONE get an empty title, and other platforms get the URL-encoded title.
        val shareTitle = when (platform) {
            SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE -> ""
            else -> Uri.encode(title)
        }
        return if (isGroup)
            "${UrlHelper.shareBaseUrl}/app/share?vid=$videoId&group=${isGroup}&temp=true&title=$shareTitle"
        else
            "${UrlHelper.shareBaseUrl}/mobile/ishare?id=$videoId&type=8&title=$shareTitle"
    }

    override fun getUmMinType(): String {
        return "8"
    }
}
