package com.jalvetec.video.share

/**
 * 图片内容数据
 */
class ShareImgData() : ShareData() {

}
