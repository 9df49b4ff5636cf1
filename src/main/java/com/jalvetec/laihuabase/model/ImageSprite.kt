package com.jalvetec.laihuabase.model

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf

/**
 * A picture element; its file is the cached url.
 */
data class ImageSprite(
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
    @Transient override var localData: SpriteLocalData = SpriteLocalData()
) : Sprite() {

    override var type: String = ValueOf.ElementsType.image

    /** The content is there once the picture is cached. */
    override fun createContent(): Boolean = FileTools.exists(CacheMgr.getFileLocalFilePath(url))

    override fun clone(): Sprite {
        // copy() is shallow: outward, the effects and localData stay shared.
        return copy()
    }
}
