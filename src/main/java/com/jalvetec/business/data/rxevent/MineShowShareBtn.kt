package com.jalvetec.business.data.rxevent

/**
 * desc   : 是否展示分享按钮
 */
class MineShowShareBtn(val isShow: Boolean, val content: String)
