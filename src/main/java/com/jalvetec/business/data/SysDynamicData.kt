/*
 * Holds one system activity entry and derives a label and description text from its type code.
 */
package com.jalvetec.business.data

import com.jalvetec.framework.utils.LhStringUtils

data class SysDynamicData(
        var type: Int, // 系统动态类型   4:评论   7:通知   其他:点赞
        val objectId: String, //喜欢/评论对象id
        val objectType: String, //喜欢/评论对象类型
        val from: UserInfo?,
        val video: VideoData?,
        val createTime: Long,
        val description: String? //描述
) {
    /**
     * Only types 4 and 7 get their own labels; every other type reads as a like.
     */
    fun getFunction(): String = when (type) {
        4 -> "评论:"
        7 -> "通知 "
        else -> "赞了你的视频"
    }

    fun getDes(): String {
        return when (type) {
            // Only types 4 and 7 show the description; all others return an empty string.
            4, 7 -> LhStringUtils.getString(description)
            else ->
                ""
        }
    }
}
