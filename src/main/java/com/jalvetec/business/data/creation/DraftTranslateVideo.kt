/*
 * Converts a saved draft into a VideoData flagged as a draft, keeping its cover, title, source and
 * template while the id, link and hash fields stay empty.
 */
package com.jalvetec.business.data.creation

import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.VideoData

fun DraftEntity.translateVideo():VideoData{
    return VideoData(
        id = "",
        url = "",
        oUrl = "",
        coverUrl = thumbnailUrl,
        title = title,
        platform = 1,
        time = date.div(1000),
        duration = 0,
        fileHash = "",
        channel = 2,
        isDraft = true,
        isOperation = false,
        from = from,
        collectTime=collectTime,
        ext = VideoData.DraftData(templateId = templateId, render_id = title,draft_id = "")
    )
}
