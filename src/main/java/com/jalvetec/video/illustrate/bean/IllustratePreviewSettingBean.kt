package com.jalvetec.video.illustrate.bean

/**
 * 用于恢复上次menu操作的一些设置
 */
data class IllustratePreviewSettingBean(
        var lens: Int = 1,
        var previewMode: Int = 2,//1 全屏预览；2 分屏预览
        var isVirtualBg: Boolean = false,
        var virtualBgUrl: String? = null,
        var virtualBgUrlIndex: Int = 1,
        var beautyOpen: Boolean = true,
        var webGlow: Int = 50,
        var beautyWhite: Int = 50,
        var bigEye: Int = 50,
        var faceLift: Int = 50,
        var filterOpen: Boolean = true,
        var filterType: String = "Filter_02_14",
        var bluetoothControlOpen: Boolean = false,
        var watermarkUrl: String? = "jalveTecWatermark.jpg",
        var watermarkAlpha: Int = 255,
        var watermarkPosition: Int = 1,
        var videoVolume: Float = 1f,
        var paintColorIndex: Int = 4,//画笔颜色 0-黑，1-红，2-蓝，3-紫，4-绿
        var paintAlphaIndex: Int = 1,// 1-实线，2-虚线
        var paintSize: Float = 6f
)
