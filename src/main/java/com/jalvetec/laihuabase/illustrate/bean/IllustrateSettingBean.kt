/*
 * Stores changeable watermark, filter, virtual background and camera feature settings, and reset
 * puts back the same defaults that the constructor declares.
 */
package com.jalvetec.laihuabase.illustrate.bean

data class IllustrateSettingBean(
    var waterMarkPos: Int = WATERMARK_POSITION_RIGHT_TOP,//水印位置
    var waterMarkUrl: String? = "jalveTecWatermark.jpg",//水印地址
    var waterMarkAlpha: Int = 255,//水印透明度
    var filterResPath: String? = null,//滤镜资源路径
    var virtualBgUrl: String? = null,
    var enableCamera: Boolean = false,//是否开启摄像头
    var enableMatting: Boolean = false,//是否开启抠图
    var enableFilter: Boolean = false,//是否开启滤镜
    var enableBeautify: Boolean = false//是否开启美颜
){
    /**
     * Reassigns every field on this same instance rather than building a new one, so every holder
     * of the reference sees the defaults afterwards.
     */
    fun reset(){
        waterMarkAlpha=255
        waterMarkPos= WATERMARK_POSITION_RIGHT_TOP
        waterMarkUrl="jalveTecWatermark.jpg"
        filterResPath=null
        virtualBgUrl=null
        enableCamera=false
        enableBeautify=false
        enableFilter=false
        enableMatting=false
    }
}
