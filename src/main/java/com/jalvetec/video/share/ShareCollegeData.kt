/*
 * Overrides the share link and the mini-program type code for one kind of video share, using type
 * 34 in both.
 */
package com.jalvetec.video.share

import com.jalvetec.laihuabase.http.api.UrlHelper
import com.umeng.socialize.bean.SHARE_MEDIA

class ShareCollegeData : ShareVideoData() {

    override fun getRealShareUrl(platform: SHARE_MEDIA): String {
        return "${UrlHelper.shareBaseUrl}/collegeShare?&videoId=$videoId&type=34"
    }

    override fun getUmMinType(): String {
        return "34"
    }
}
