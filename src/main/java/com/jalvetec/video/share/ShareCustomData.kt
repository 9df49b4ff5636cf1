/*
 * Custom-video share data whose link always points at the newShare page, whatever the platform.
 */
package com.jalvetec.video.share

import com.jalvetec.laihuabase.http.api.UrlHelper
import com.umeng.socialize.bean.SHARE_MEDIA

class ShareCustomData(var isShowLinkButton: Boolean = false, var videoId: String, var shareVideoId: String? = null) : ShareData() {

    /**
     * A null or empty shareVideoId falls back to videoId, so the non-null assertion cannot throw.
     */
    fun getVid(): String{
        return if(shareVideoId.isNullOrEmpty()) videoId else shareVideoId!!
    }

    override fun getRealShareUrl(platform: SHARE_MEDIA): String {
        return "${UrlHelper.shareBaseUrl}/newShare?videoId=${getVid()}"
    }
}
