package com.jalvetec.laihuabase.model

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf

/**
 * A text element: text drawn in font. textDrawTime is how long writing it takes (s).
 */
data class TextSprite(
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
    var text: String = "",
    var font: Font = Font(),
    var textDrawTime: Float? = null,
    var newId: String = "",
    @Transient override var localData: SpriteLocalData = SpriteLocalData()
) : Sprite() {

    override var type: String = ValueOf.ElementsType.text

    /** Text needs no file. */
    override fun createContent(): Boolean = true

    override fun clone(): Sprite {
        // copy() is shallow: outward, the effects and localData stay shared.
        return copy()
    }
}
