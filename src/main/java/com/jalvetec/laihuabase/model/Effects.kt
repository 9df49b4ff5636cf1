package com.jalvetec.laihuabase.model

import com.google.gson.Gson
import java.io.Serializable

/**
 * An animation attached to a stay effect; data holds its settings as json (see StayAnim).
 */
data class AttachAnim(
    var type: String,
    var data: String? = ""
) : Serializable

fun AttachAnim.deepCopy(): AttachAnim = copy()

/**
 * Settings of an attached stay animation: its length in seconds, how many times it plays and
 * whether it loops.
 */
data class StayAnim(
    var duration: Float = 0f,
    var count: Int = 1,
    var loop: Boolean = false
) : Serializable

/** Reads the settings json of an attached animation; empty json gives the defaults. */
fun getStayAnim(attachAnim: AttachAnim): StayAnim {
    val data = attachAnim.data
    if (data.isNullOrBlank()) return StayAnim()
    return Gson().fromJson(data, StayAnim::class.java) ?: StayAnim()
}

/** A rectangle of a path animation in template pixels. */
data class GraphBounds(
    var x: Float = 0f,
    var y: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f
) : Serializable

/**
 * A path animation of a stay effect: moves the element from fromBounds to toBounds, turning it
 * to toRotation degrees; path holds the travel as numbers (index 2 = x, 3 = y).
 */
data class AnimationGraphs(
    var type: String,
    var duration: Float,
    var path: MutableList<Double>? = null,
    var fromBounds: GraphBounds = GraphBounds(),
    var toBounds: GraphBounds = GraphBounds(),
    var toRotation: Float = 0f
) : Serializable

fun AnimationGraphs.deepCopy(): AnimationGraphs = copy(
    path = path?.toMutableList(),
    fromBounds = fromBounds.copy(),
    toBounds = toBounds.copy()
)

/** True when effect plays (not missing, not none). */
fun isEnterEffect(effect: TransformEffect?): Boolean = effect.isEnterEffect()

/** True when effect plays (not missing, not none). */
fun isExitEffect(effect: TransformEffect?): Boolean = effect.isExitEffect()
