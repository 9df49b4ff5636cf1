package com.jalvetec.business.data

/**
 *检测敏感词汇返回对象
 */
data class SensitiveWordData (val content:String,val senswords:ArrayList<WordItemData>,val abuse:Boolean) {
}
