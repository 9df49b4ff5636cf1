/*
 * File source locations, each with a fixed typeId from 0 to 9 that equals its ordinal.
 */
package com.jalvetec.video.creation.file.entity

enum class FileTypeEnum(val typeId:Int) {
    Phone(0),
    Wechat(1),
    QQ(2),
    Tim(3),
    SystemBrow(4),
    Download(5),
    UcBrow(6),
    QQBrow(7),
    BaiDuBrow(8),
    WechatQQ(9)
}
