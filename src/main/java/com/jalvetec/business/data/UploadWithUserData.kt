package com.jalvetec.business.data

/**
 * Reply of an upload into the user's cloud materials: the new material's id and its stored file.
 */
class UploadWithUserData(
    var id: String = "",
    var filename: String = "",
    var url: String = ""
)
