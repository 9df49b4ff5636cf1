/*
 * Maps the chosen server environment to the addresses the app uses for its API, analytics, web
 * pages and resources. mType is the shared switch that every environment-dependent property reads.
 * Those properties have getters rather than stored values, so each access recomputes from the
 * current mType and a preference change takes effect on the next read. Most web hosts use the beta
 * site for QA and DEV and the production site for everything else, including MOCK, while the
 * constants are the same in every environment.
 */
package com.jalvetec.laihuabase.http.api

import com.jalvetec.framework.utils.SPUtils

object UrlHelper {

    enum class SERVER_TYPE {
        MOCK, DEV, QA, RELEASE
    }

    const val JALVETEC_VIDEO_INTRODUCE_IMG_URL = "https://resources.studio.example/localapp/soomdemo.png"
    const val JALVETEC_VIDEO_INTRODUCE_VIDEO_URL = "https://resources.studio.example/localapp/soomdemo.mp4"
    const val JALVETEC_VIDEO_COURSE_URL = "https://video-wiki.studio.example/app/appindex.html"

    /**
     * Reads mType through its getter, so in develop mode the stored preference decides the result.
     */
    fun isRelease() = mType == SERVER_TYPE.RELEASE

    // 开发模式下优先使用本地保存的服务器类型
    var mType = SERVER_TYPE.RELEASE
        get() {
            // While develop mode is on, the stored ordinal wins (MOCK=0, DEV=1, QA=2, RELEASE=3),
            // so a stored 2 yields QA. A stored 0 or any unknown value falls back to RELEASE,
            // which makes MOCK reachable only by assigning mType while develop mode is off.
            if (SPUtils.getBoolean("develop_status", false)) {
                return when (SPUtils.getInt("develop_server_type", SERVER_TYPE.RELEASE.ordinal)) {
                    SERVER_TYPE.RELEASE.ordinal -> SERVER_TYPE.RELEASE
                    SERVER_TYPE.QA.ordinal -> SERVER_TYPE.QA
                    SERVER_TYPE.DEV.ordinal -> SERVER_TYPE.DEV
                    else -> SERVER_TYPE.RELEASE
                }
            }
            // Assignments update this backing field, but it is returned only when develop mode is
            // off.
            return field
        }

    val baseUrl
        get() = run {
            when (mType) {
                SERVER_TYPE.QA -> {
                    "https://testvideoapp.studio.example/"
                }
                SERVER_TYPE.RELEASE -> {
                    "https://videoapp.studio.example"
                }
                // DEV is the only environment whose API host comes from preferences, with a
                // built-in fallback when none is saved.
                SERVER_TYPE.DEV -> SPUtils.getString("develop_server_url", "http://192.168.1.132:7006/")
                SERVER_TYPE.MOCK -> {
                    "http://y-api.studio.example/mock/32/"
                }
            }
        }

    /**
     * The JVM name avoids a clash with the getter Kotlin generates for baseUrl, which has the same
     * getBaseUrl signature.
     */
    @JvmName("baseUrlOf")
    fun getBaseUrl() = baseUrl

    /**
     * 通用接口与本系统接口在同一服务器
     */
    fun getCommonBaseUrl() = baseUrl

    fun getMockBaseUrl() = "http://y-api.studio.example/mock/32/"

    fun getMockCommonBaseUrl() = getMockBaseUrl()

    val sensordataUrl
        get() = run {
            when (mType) {
                // Only RELEASE reports to the production project; DEV, QA and MOCK all share the
                // default-project address.
                SERVER_TYPE.RELEASE -> {
                    "https://api-sensorsdata.studio.example/sa?project=production"
                }
                else -> "https://api-sensorsdata.studio.example/sa?project=default&token=YOUR_SENSORS_TOKEN"
            }
        }

    val feedbackUrl
        get() = run {
            // For example, QA gives the beta host plus "/app/feedback", while MOCK falls into the
            // else branch and gets the production host.
            val baseUrl = when (mType) {
                SERVER_TYPE.QA, SERVER_TYPE.DEV -> "https://beta.studio.example"
                else -> "https://www.studio.example"
            }

            baseUrl + "/app/feedback"
        }

    val eduCertificationUrl
        get() = run {
            val baseUrl = when (mType) {
                SERVER_TYPE.QA, SERVER_TYPE.DEV -> "https://beta.studio.example"
                else -> "https://www.studio.example"
            }

            baseUrl + "/mobile/certification"
        }

    const val helpSupportUrl = "http://helpdesk.studio.example/form"

    val webAppFlow
        get() = run {
            val baseUri = when (mType) {
                SERVER_TYPE.QA, SERVER_TYPE.DEV -> "https://beta.studio.example"
                else -> "https://www.studio.example"
            }
            baseUri + "/mobile/appflow"
        }

    val feedbackDomain
        get() = run {
            val baseUri = when (mType) {
                SERVER_TYPE.QA, SERVER_TYPE.DEV -> "https://beta.studio.example"
                else -> "https://www.studio.example"
            }
            when {
                baseUri.contains("https://") -> baseUri.replace("https://", "")
                else -> baseUri
            }
        }

    val appDownload
        get() = run {
            // The path suffix is appended to the whole when result, so both branches get
            // "/mobile/download".
            when (mType) {
                SERVER_TYPE.QA, SERVER_TYPE.DEV -> "https://beta.studio.example"
                else -> "https://www.studio.example"
            } + "/mobile/download"
        }

    const val jalvetec_protocol = "https://www.studio.example/mobile/agreements/user"
    const val payEULAUrl = "https://www.studio.example/mobile/agreements/vip-clause"
    const val jalvetec_privacy = "https://www.studio.example/mobile/agreements/privacy"
    const val casesUrl = "https://www.studio.example/app/cases"//案例

    val shareBaseUrl
        get() = when (mType) {
            SERVER_TYPE.QA, SERVER_TYPE.DEV -> "https://beta.studio.example"
            else -> "https://www.studio.example"
        }

    val lessonCollegeUrl
        get() = when (mType) {
            SERVER_TYPE.QA, SERVER_TYPE.DEV -> "https://beta.studio.example"
            else -> "https://www.studio.example"
        }

    const val courseUrl = "https://app-wiki.studio.example"

    val resourceUrl
        get() = "https://resources.studio.example/"

    @JvmName("resourceUrlOf")
    fun getResourceUrl() = resourceUrl

    @JvmName("feedbackUrlOf")
    fun getFeedbackUrl() = feedbackUrl


    const val offlineUrl = "/mobile/college/offline-detail?id="
    val invitationUrl
        get() = lessonCollegeUrl + "/mobile/invitations"//邀请活动
    /**
     * offlineUrl ends in "id=", so the id is appended exactly as given, with no encoding.
     */
    fun getOfflineActivityUrl(id: String) = lessonCollegeUrl + offlineUrl + id

    const val VIP_PAY_PROTOCOL_URL = "https://www.studio.example/mobile/agreements/app-video"

    /**
     * Returns a relative image path; every environment other than RELEASE gets the "_test"
     * variant.
     */
    fun getVIPUrl1() =
        if (isRelease()) "app/androidvipcenterprivilege1.png" else "app/androidvipcenterprivilege1_test.png"

    fun getVIPUrl2() =
        if (isRelease()) "app/androidvipcenterprivilege2.png" else "app/androidvipcenterprivilege2_test.png"
}
