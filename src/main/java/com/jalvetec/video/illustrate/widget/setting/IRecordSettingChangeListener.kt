/*
 * Contract through which the recording settings panels report changes: camera and virtual
 * background, beauty and filter, watermark, playback volumes and page switching. It also carries
 * VIP prompts and scroll offsets.
 */
package com.jalvetec.video.illustrate.widget.setting

interface IRecordSettingChangeListener {

    /**
     * SettingCameraLayout sets uploadVirtualBg to true only when the user picks an adapter item
     * whose isAdd is true; its other calls leave it at the default false.
     */
    fun onCameraChange(lens: Int, previewMode: Int, virtualBg: Boolean, virtualBgUrl: String? = null, virtualBgUrlIndex: Int = 1, uploadVirtualBg: Boolean = false)

    fun onVipOpen()

    fun onScrollToTop(scrollY: Int)

    fun onBeautyChange(
        beautyOpen: Boolean,
        webGlow: Int,
        beautyWhite: Int,
        bigEye: Int,
        faceLift: Int,
        filterOpen: Boolean,
        filterType: String
    )

    fun onWatermarkChange(
        watermarkUrl: String?,
        alpha: Int,
        position: Int,
        uploadWatermark: Boolean = false
    )

    fun onPlayVoiceChange(animationPlay: Int, animationVolume: Int, videoVolume: Float)

    fun onPageSwitchChange(bluetoothControlOpen: Boolean)

}
