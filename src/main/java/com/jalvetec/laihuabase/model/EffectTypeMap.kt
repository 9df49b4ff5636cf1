package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf.TransformType

/**
 * Exit counterpart of every enter transition: a slide in leaves the way it came, a zoom in
 * zooms out (and back), a fade in fades out; swipe and the lottie transitions play themselves.
 */
fun createEffectTypeMap(): Map<String, String> {
    val map = hashMapOf(
        TransformType.leftIn to TransformType.leftOut,
        TransformType.upIn to TransformType.upOut,
        TransformType.rightIn to TransformType.rightOut,
        TransformType.bottomIn to TransformType.bottomOut,
        TransformType.zoomIn to TransformType.zoomOut,
        TransformType.zoomOut to TransformType.zoomIn,
        TransformType.fadeIn to TransformType.fadeOut,
        TransformType.swipe to TransformType.swipe
    )
    lottieEffectType.forEach { map[it] = it }
    return map
}
