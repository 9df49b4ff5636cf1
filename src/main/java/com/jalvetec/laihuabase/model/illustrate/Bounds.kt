/*
 * Stores a width and height pair, giving it as a rectangle anchored at the origin, comparing sizes
 * exactly and computing an area, optionally scaled.
 */
package com.jalvetec.laihuabase.model.illustrate

import android.graphics.RectF

data class Bounds(
    var width: Float,
    var height: Float
) {
    /**
     * 当前尺寸大小
     * 获取当前组件在 viewbox 中的大小
     */
    val viewBox: RectF
        get() {
        return RectF(0f, 0f, width, height)
    }

    fun isEqual(b1: Bounds): Boolean {
        return ((b1.width == width)
                && (b1.height == height))

    }

    // 默认的 区域
    fun getArea(): Float {
        return width * height
    }

    // 根据 transform scale 获取
    fun getArea(scaleX: Float,scaleY:Float): Float {
        // Example: 10 by 20 with scales 2 and 0.5 gives 20 times 10, which is 200.
        return width * scaleX * (height * scaleY)
    }
}
