package com.jalvetec.business.data

import java.io.Serializable

/**
 * One row of the creation lists: a cloud work, a local draft (isDraft, ext holds its DraftData)
 * or a video edited on this device (isOperation). time is the creation time in seconds,
 * duration and playTime are in seconds.
 */
data class VideoData(
    var id: String?,
    var url: String = "",
    var oUrl: String = "",
    var coverUrl: String? = "",
    var title: String = "",
    var platform: Int = 0,
    var time: Long = 0,
    var duration: Int = 0,
    var fileHash: String? = "",
    var channel: Int = 0,
    var isDraft: Boolean = false,
    var isOperation: Boolean = false,
    var from: Int = 0,
    var collectTime: Long = 0,
    // 1 when the video carries additional information
    var append: Int = 0,
    var ext: DraftData? = null,
    var playTime: Int = 0,
    var direction: Int = 0,
    var videoType: Int = 0,
    var mUserInfo: UserInfo? = null
) : Serializable, Comparable<VideoData> {

    val createTime: Long
        get() = time

    var thumbnailUrl: String
        get() = coverUrl ?: ""
        set(value) {
            coverUrl = value
        }

    /** Screenshot of the work used as its cover. */
    var screen: String = ""

    /** Cover to show: the cover, else the video itself. */
    val realThumbnail: String
        get() = if (coverUrl.isNullOrEmpty()) url else coverUrl!!

    /** A video edited and saved on this device (its row is in the local database). */
    val isVideoEdit: Boolean
        get() = isOperation

    val draft: DraftData?
        get() = ext

    /** Length in seconds, from duration or else playTime. */
    val during: Int
        get() = if (duration > 0) duration else playTime

    /**
     * Newest first.
     */
    override fun compareTo(other: VideoData): Int = other.time.compareTo(time)

    /**
     * The draft behind a row: templateId for a local draft, draft_id for a cloud one.
     */
    data class DraftData(
        var templateId: String? = null,
        var render_id: String? = null,
        var draft_id: String? = null,
        var ppt: String? = null
    ) : Serializable {
        val id: String
            get() = if (!templateId.isNullOrEmpty()) templateId!! else draft_id ?: ""
    }
}
