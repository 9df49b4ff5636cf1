/*
 * Course share data; it replaces the video link with a lesson-detail page and the mini-program
 * type with 34.
 */
package com.jalvetec.video.share

import com.jalvetec.laihuabase.http.api.UrlHelper
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * @Description: 课程分享
 */

class ShareLessonsData(var lessonsId: String) : ShareVideoData() {

    /**
     * Every platform gets this same link, with lessonsId inserted unencoded.
     */
    override fun getRealShareUrl(platform: SHARE_MEDIA): String {
        return "${UrlHelper.lessonCollegeUrl}/mobile/college/lesson-detail?id=$lessonsId"
    }

    override fun getUmMinType(): String {
        return "34"
    }
}
