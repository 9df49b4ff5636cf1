/*
 * Models a video element as a Sprite data class, adding volume and mute settings to the shared
 * sprite fields. createContent validates the cached copy of the video when one exists, and clone
 * relies on the data-class copy.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.linx.mediakit.VideoDemuxer

data class VideoSprite(
    override var url: String,
    override val fileType: Int,
    override val resourceId: String?,
    override var zIndex: Int,
    override val category: String?,
    override var outward: Outward,
    override var startTime: Float,
    override var isLocal: Boolean = false,
    override var enterEffect: TransformEffect?,
    override var stayEffect: TransformEffect,
    override var exitEffect: TransformEffect?,
    var volume: Int = 100,
    var isMute: Boolean = false,
    @Transient override var localData: SpriteLocalData
) : Sprite() {

    override var type = ValueOf.ElementsType.video

    /**
     * Shorter constructor: index becomes zIndex, category is empty, start time is 0, and there is
     * no enter or exit effect.
     */
    constructor(
        url: String, resourcesId: String, fileType: Int, isLocal: Boolean,
        outward: Outward, index: Int, stayEffect: TransformEffect, localData: SpriteLocalData
    ) : this(url, fileType, resourcesId,
        index, "", outward, 0f, isLocal, null, stayEffect, null, localData = localData
    )

    override fun createContent(): Boolean {
        val localPath = CacheMgr.getFileLocalFilePath(url)
        // Only an existing cached file is checked; a missing file is not an error and still
        // returns true.
        if (FileTools.exists(localPath)) {
            val valid = VideoDemuxer.checkVideoValid(localPath)
            if (!valid) {
                throw IllegalArgumentException("视频${url}无效")
            }
        }
        return true
    }

    override fun clone(): Sprite {
        // The copy is shallow, so outward, effects and localData are shared, and type is reset to
        // video.
        return copy()
    }
}
