/*
 * Holds the export settings for one render; titleDuration and videoDuration are mutable so the
 * renderer can fill them in during export.
 */
package com.jalvetec.laihuabase.render

import com.jalvetec.framework.inject.Injection
import com.jalvetec.laihuabase.model.TemplateModel

/**
 * 导出视频配置类
 */
data class RenderModel(
    /**标题*/
    val title: String,
    /**视频render路径*/
    val renderPath: String,
    /**视频封面路径*/
    val coverPath: String,
    /**临时文件夹路径*/
    val tempFolder: String,
    val model: TemplateModel,
    /**视频总时长*/
    var videoDuration: Long,
    val videoId: String,
    var titleDuration: Float = 0f, //标题时长
    /**是否移除水印 */
    val removeWaterMask: Boolean = false,
    val userName: String,
    val isSetCover: Boolean = false, //是否设置了视频封面
    val enableSound: Boolean = true
) {
    /**
     * Sizes are read on each access, following the current artist flag: 1080x1920 when set,
     * 720x1280 otherwise.
     */
    companion object {

        /**
         * 配置
         */
        val VIDEO_WIDTH : Int get() =  if (Injection.getAppInject().isArtist) 1080 else 720
        val VIDEO_HEIGHT : Int get() = if (Injection.getAppInject().isArtist) 1920 else 1280

        /**
         * Frame rate used to turn clip seconds into frames; only this class can change it.
         */
        var fps: Int = 24
            private set
    }
}
