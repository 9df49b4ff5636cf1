package com.jalvetec.business.data

/**
 * A draft as the server returns it: data is the draft's template JSON, date is in seconds,
 * projectId the id of the web project the draft belongs to.
 */
class DraftData(
    var id: String = "",
    var title: String = "",
    var thumbnailUrl: String? = null,
    var data: String = "",
    var date: Long = 0,
    var style: Int = 0,
    var times: Int = 0,
    var direction: Int = 0,
    var projectId: String = ""
)
