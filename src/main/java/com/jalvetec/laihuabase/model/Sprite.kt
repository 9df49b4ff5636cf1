package com.jalvetec.laihuabase.model

import java.io.Serializable

/**
 * Base of every element of a scene. startTime is seconds from the scene start; the stay effect's
 * duration is how long the element shows, its enter and exit effects included.
 */
abstract class Sprite : Serializable {
    abstract var url: String
    abstract val resourceId: String?
    abstract val fileType: Int
    abstract var zIndex: Int
    abstract var isLocal: Boolean
    abstract val category: String?
    abstract var outward: Outward
    abstract var startTime: Float
    abstract var enterEffect: TransformEffect?
    abstract var stayEffect: TransformEffect
    abstract var exitEffect: TransformEffect?
    abstract var localData: SpriteLocalData
    abstract var type: String

    /** Loads what the sprite draws (file, svg paths ...); false when it can't. */
    abstract fun createContent(): Boolean

    abstract fun clone(): Sprite

    /** Whether the user may replace the sprite's material. */
    var canReplace: Boolean = false

    /**
     * End of the sprite in seconds from the scene start. The stay effect's duration is the whole
     * time the sprite shows (enter and exit effects play inside it).
     */
    fun calculateEndTime(): Float = startTime + stayEffect.duration
}
