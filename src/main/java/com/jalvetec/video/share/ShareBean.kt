/*
 * Carries the data for one share and derives from it, per share type, either a web link or a
 * mini-program path. Both derivations switch on ShareHelper type constants, build from a base url
 * or path plus id, and fall back to the stored url for any other type. The nested Builder collects
 * fields through chained setters and creative() constructs the bean.
 */
package com.jalvetec.video.share

import android.net.Uri
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.umeng.socialize.bean.SHARE_MEDIA
import java.io.Serializable

/**
 * localPath is the only var and the only field the Builder never sets, so it defaults to an empty
 * string rather than null.
 */
class ShareBean(
    val id: String,
    val url: String,
    val title: String,
    val description: String,
    val cover: String,
    val source: String,
    val needOperation: Boolean,
    val userName: String?,
    val avatarUrl: String?,
    val orientation: Int = 0,
    var localPath: String? = ""
) : Serializable {

    /**
     * Only the template branch reads platform, and lesson links use the college base url instead
     * of the share base url. For example, a template titled "A B" sent to WeChat ends in
     * title=A%20B, while the same share to QQ ends in title= with nothing after it.
     */
    fun getRealShareUrl(shareType: Int, platform: SHARE_MEDIA): String {
        return when (shareType) {
            ShareHelper.SHARE_TYPE_LESSONS -> {
                "${UrlHelper.lessonCollegeUrl}/mobile/college/lesson-detail?id=$id"
            }
            ShareHelper.SHARE_TYPE_CREATION,
            ShareHelper.SHARE_TYPE_FIND_DETAIL -> {
                "${UrlHelper.shareBaseUrl}/mobile/discover-share?&videoId=$id&type=1"
            }
            // Encoding the title keeps spaces or & in it from breaking the query string.
            ShareHelper.SHARE_TYPE_TEMPLATE -> {
                // QQ and QZone links are shared without a title
                val showTitle = if (platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.QZONE) "" else title
                "${UrlHelper.shareBaseUrl}/mobile/ishare?id=$id&type=8&title=${Uri.encode(showTitle)}"
            }
            else -> url
        }
    }

    /**
     * Lesson shares, which get a web page in getRealShareUrl, get a mini-program path with type 34
     * here. Unknown types return the web url rather than a path.
     */
    fun getUmMinTypePath(shareType: Int): String {
        return when (shareType) {
            ShareHelper.SHARE_TYPE_CREATION,
            ShareHelper.SHARE_TYPE_FIND_DETAIL -> {
                "${ValueOf.WEIXIN.MINI_PROGRAM_PATH}?vid=$id&type=1"
            }
            ShareHelper.SHARE_TYPE_TEMPLATE -> {
                "${ValueOf.WEIXIN.MINI_PROGRAM_PATH}?vid=$id&type=8"
            }
            ShareHelper.SHARE_TYPE_LESSONS -> {
                "${ValueOf.WEIXIN.MINI_PROGRAM_PATH}?vid=$id&type=34"
            }
            else -> url
        }
    }

    /**
     * Each setter returns this, so calls chain. Unset fields keep empty strings, false or 0, and
     * userName and avatarUrl start as empty strings even though they accept null.
     */
    class Builder {
        private var mId: String = ""
        private var mUrl: String = ""
        private var mTitle: String = ""
        private var mDes: String = ""
        private var mCover: String = ""
        private var mSource: String = ""
        private var mNeedOperation: Boolean = false
        private var mUserName: String? = ""
        private var mAvatarUrl: String? = ""
        private var mOrientation = 0

        fun setId(id: String): Builder {
            this.mId = id
            return this
        }

        fun setUrl(url: String): Builder {
            this.mUrl = url
            return this
        }

        fun setTitle(title: String): Builder {
            this.mTitle = title
            return this
        }

        fun setDes(des: String): Builder {
            this.mDes = des
            return this
        }

        fun setCover(cover: String): Builder {
            this.mCover = cover
            return this
        }

        fun setSource(source: String): Builder {
            this.mSource = source
            return this
        }

        fun setNeedOperation(needOperation: Boolean): Builder {
            this.mNeedOperation = needOperation
            return this
        }

        fun setUserName(userName: String?): Builder {
            this.mUserName = userName
            return this
        }

        fun setAvatarUrl(avatarUrl: String?): Builder {
            this.mAvatarUrl = avatarUrl
            return this
        }

        fun setOrientation(orientation: Int): Builder {
            this.mOrientation = orientation
            return this
        }

        /**
         * Values are passed by position, so their order must match the constructor. The builder
         * keeps its state and can create further beans.
         */
        fun creative(): ShareBean {
            return ShareBean(
                mId,
                mUrl,
                mTitle,
                mDes,
                mCover,
                mSource,
                mNeedOperation,
                mUserName,
                mAvatarUrl,
                mOrientation
            )
        }
    }
}
