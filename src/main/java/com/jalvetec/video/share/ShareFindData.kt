/*
 * Overrides the link to the discover-share page and the mini-program type code to 1, matching
 * ShareBean's creation shares.
 */
package com.jalvetec.video.share

import com.jalvetec.laihuabase.http.api.UrlHelper
import com.umeng.socialize.bean.SHARE_MEDIA

class ShareFindData : ShareVideoData() {

    override fun getRealShareUrl(platform: SHARE_MEDIA): String {
        return "${UrlHelper.shareBaseUrl}/mobile/discover-share?&videoId=$videoId&type=1"
    }

    override fun getUmMinType(): String {
        return "1"
    }
}
