package com.jalvetec.laihuabase.model

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf

/**
 * A photo frame: an svg frame at url, filled with a picture or video (fillContent).
 */
data class PhotoFrameSprite(
    override var url: String,
    override val resourceId: String?,
    override val fileType: Int,
    override var zIndex: Int,
    override var isLocal: Boolean = false,
    override val category: String?,
    override var outward: Outward,
    override var startTime: Float = 0f,
    override var enterEffect: TransformEffect? = null,
    override var stayEffect: TransformEffect,
    override var exitEffect: TransformEffect? = null,
    val fillContent: FillContent? = null,
    var color: String? = null,
    @Transient override var localData: SpriteLocalData = SpriteLocalData()
) : Sprite() {

    override var type: String = ValueOf.ElementsType.photoFrame

    /** The frame's svg must be cached, and so must the fill when there is one. */
    override fun createContent(): Boolean {
        if (!FileTools.exists(CacheMgr.getFileLocalFilePath(url))) return false
        val fill = fillContent ?: return true
        return FileTools.exists(CacheMgr.getFileLocalFilePath(fill.url))
    }

    override fun clone(): Sprite {
        // copy() is shallow: outward, the effects and localData stay shared.
        return copy()
    }
}
