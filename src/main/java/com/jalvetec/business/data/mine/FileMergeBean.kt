/*
 * Data holder for one file, in which every field except filename is reassignable.
 */
package com.jalvetec.business.data.mine

data class FileMergeBean(
    val filename: String,
    var localPath: String,
    var fileSize: Long,
    var fileTitle: String,
    var fileType: String
)
