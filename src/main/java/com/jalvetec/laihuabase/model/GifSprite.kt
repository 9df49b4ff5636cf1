/*
 * Models a GIF element as a Sprite, carrying url, zIndex layer, outward, start time and enter,
 * stay and exit effects. It reports its content ready only when a locally cached file for url
 * exists. clone gives a shallow data-class copy, so outward, effects and localData are shared with
 * the original.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf

data class GifSprite(
    override var url: String,
    override val resourceId: String?,
    override var zIndex: Int,
    override val category: String?,
    override val fileType: Int,
    override var isLocal: Boolean = false,
    override var outward: Outward,
    override var startTime: Float = 0f,
    override var enterEffect: TransformEffect? = null,
    override var stayEffect: TransformEffect,
    override var exitEffect: TransformEffect? = null,
    @Transient override var localData: SpriteLocalData = SpriteLocalData()
) : Sprite() {

    /**
     * Maps index onto zIndex and fills category with an empty string, startTime with 0 and both
     * enterEffect and exitEffect with null.
     */
    constructor(
        url: String,
        resourceId: String,
        fileType: Int,
        index: Int,
        isLocal: Boolean,
        outward: Outward,
        stayEffect: TransformEffect,
        localData: SpriteLocalData
    ) : this(url, resourceId, index, "", fileType, isLocal, outward, 0f, null, stayEffect, null, localData)

    override fun clone(): Sprite {
        return this.copy()
    }

    override var type: String = ValueOf.ElementsType.GIF

    /** The content is available once the GIF has been cached locally. */
    override fun createContent(): Boolean {
        // Reads the current url, which is mutable, so reassigning url changes which cached file
        // gets checked.
        val file = CacheMgr.getFileLocalFilePath(url)
        return FileTools.exists(file)
    }
}
