package com.jalvetec.business.data.creation

import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.VideoEditEntity

/**
 * The cover falls back to save_path when thumb_path is null or empty. create_time and
 * video_duration are divided by 1000, so a duration of 2500 gives 2.
 */
fun VideoEditEntity.translateVideo(): VideoData {
    // 参数依次为: id, url, oUrl, coverUrl, title, platform, time, duration, fileHash,
    // channel, isDraft, isOperation, from, collectTime, 是否有附加信息, ext
    return VideoData(
        id,
        save_path,
        "",
        thumb_path?.ifEmpty { save_path } ?: save_path,
        title,
        1,
        create_time.div(1000),
        video_duration.div(1000).toInt(),
        "",
        2,
        false,
        true,
        0,
        0L,
        if (append_info.isNotEmpty()) 1 else 0,
        null
    )
}
