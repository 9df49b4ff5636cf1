/*
 * Deep-copies TransformEffect, rebuilding hand and both lists per element, and reads effect
 * durations as whole milliseconds. checkAndSettingStayAnimDuration changes the sprite's stayEffect
 * in place, capping its first graph's duration to leave room for enter and exit effects.
 */
package com.jalvetec.laihuabase.model

import com.google.gson.Gson
import com.jalvetec.laihuabase.constants.ValueOf

/**
 * Hand and both lists are rebuilt so the copy shares no mutable list with the original.
 */
fun TransformEffect.deepCopy() = copy(
    type = type,
    duration = duration,
    data = data,
    hand = hand?.deepCopy(),
    direction = direction,
    attachAnim = getAttachAnimCopy(),
    animationGraphs = getAnimationGraphsCopy()
)

fun TransformEffect.getAnimationGraphsCopy(): MutableList<AnimationGraphs>? {
    // A null list stays null rather than becoming empty.
    this.animationGraphs ?: return null
    return this.animationGraphs?.map {
        it.deepCopy()
    }?.toMutableList()
}

fun TransformEffect.getAttachAnimCopy(): MutableList<AttachAnim>? {
    this.attachAnim ?: return null
    return this.attachAnim?.map {
        it.deepCopy()
    }?.toMutableList()
}

/**
 * 元素的第一个附加动画
 */
fun TransformEffect?.getAttachAnim(): AttachAnim? {
    // A null effect or a null or empty list gives null, not an index error.
    return this?.attachAnim?.takeIf { it.isNotEmpty() }?.get(0)
}

/**
 * 获取元素动画的时长
 */
fun TransformEffect?.getEffectDuration(): Int {
    // For example, 1.25f seconds gives 1250; an empty or none type gives 0.
    return if (this == null || type.isEmpty() || type == ValueOf.ElementsAniType.none) 0
    else (this.duration * 1000).toInt()
}


/**
 * 如果元素有进入/离开动画，则按剩余时长限制元素驻留动画的时长
 */
fun Sprite?.checkAndSettingStayAnimDuration() {
    if (this == null) return
    this.stayEffect?.apply {
        var maxDuration = duration
        this.animationGraphs?.takeIf { it.isNotEmpty() }?.get(0)?.let { graph ->
            val enterEffect = this@checkAndSettingStayAnimDuration.enterEffect
            if (enterEffect != null && enterEffect.type != ValueOf.ElementsAniType.none) {
                // Each active enter or exit effect reserves 0.5 s: a 3 s stay with both caps its
                // first graph at 2 s.
                maxDuration -= 0.5f
            }
            val exitEffect = this@checkAndSettingStayAnimDuration.exitEffect
            if (exitEffect != null && exitEffect.type != ValueOf.ElementsAniType.none) {
                maxDuration -= 0.5f
            }
            graph.duration = minOf(maxDuration, graph.duration)
        }

    }
}

/**
 * 获取驻留动画时长
 */
fun TransformEffect?.getStayAnimDuration(): Int {
    if (this == null) return 0
    val attachAnim = this.attachAnim
    val graphs = this.animationGraphs
    return when {
        // Exactly one source must be non-empty; both or neither give 0.
        !attachAnim.isNullOrEmpty() && graphs.isNullOrEmpty() -> {
            //没有 animationGraphs 时从 attachAnim 的 data 中解析时长
            Gson().fromJson(attachAnim[0].data, StayAnim::class.java).duration
                .times(1000).toInt()
        }
        attachAnim.isNullOrEmpty() && !graphs.isNullOrEmpty() -> {
            (graphs[0].duration * 1000).toInt()
        }
        else -> 0
    }
}
