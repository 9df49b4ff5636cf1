package com.jalvetec.business.data

/**
 * Reply of a draft upload; id is the draft's id in the cloud.
 */
class DraftUploadData(
    var code: Int = 0,
    var message: String? = null,
    var id: String? = null
)
