/*
 * Mutable holder for one work's list data; being a data class, equality and hashing cover all nine
 * properties, including the avatar list's contents.
 */
package com.jalvetec.video.creation

data class CreationBean(
    /**
     * 作品id
     */
    var id:Int,
    /**
     * 作品图片地址
     */
    var imgUrl:String,
    /**
     * 作品名称
     */
    var title:String,
    /**
     * 作品类型
     */
    var draftType:Int,
    /**
     * 创建时间
     */
    var createTime:Long,
    /**
     * 上次编辑时间
     */
    var modifyTime:Long,
    /**
     * 发布平台
     */
    var fromType:Int,
    /**
     * 是否收藏
     */
    var isCollect:Boolean,
    /**
     * 角色头像列表
     */
    var tempAvatarList: List<String>
)
