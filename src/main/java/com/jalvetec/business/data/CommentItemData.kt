package com.jalvetec.business.data

/**
 * One comment under a shared video; createTime is in seconds, from is the commenter.
 */
class CommentItemData(
    var id: String = "",
    var message: String = "",
    var createTime: Long = 0,
    var from: CommentUser? = null
) {
    class CommentUser(
        var userId: Long = 0,
        var nickname: String? = null,
        var headImgUrl: String? = null
    )
}
