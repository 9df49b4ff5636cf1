package com.jalvetec.laihuabase.model

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf

/**
 * A chart element: data holds the chart json, url its rendered picture.
 */
data class ChartSprite(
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
    var data: String? = null,
    @Transient override var localData: SpriteLocalData = SpriteLocalData()
) : Sprite() {

    override var type: String = ValueOf.ElementsType.chart

    override fun createContent(): Boolean = url.isEmpty() || FileTools.exists(CacheMgr.getFileLocalFilePath(url))

    override fun clone(): Sprite {
        // copy() is shallow: outward, the effects and localData stay shared.
        return copy()
    }
}
