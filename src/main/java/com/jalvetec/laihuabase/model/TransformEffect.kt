package com.jalvetec.laihuabase.model

import java.io.Serializable

/**
 * 该类描述元素使用的动效
 * duration 动效时长（秒）
 */
data class TransformEffect(
        var type: String,
        var duration: Float,
        val data: String? = "",
        var hand: Hand? = null,
        var direction: String? = null,
        var attachAnim: MutableList<AttachAnim>? = null,
        var animationGraphs: MutableList<AnimationGraphs>?= null
) : Serializable
