package com.jalvetec.business.data

/**
 * Reply of a file upload: filename is the name the server stored the file under (the value later
 * requests send back), url the address to read it from, thumbnailName the stored name of a
 * picture's thumbnail (sent as a cover).
 */
class UploadData(
    var filename: String = "",
    var url: String = "",
    var thumbnailName: String = ""
)
