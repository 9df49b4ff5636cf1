/*
 * A mutable holder for a controller's eight corner coordinates, rotation and display flags;
 * updateInfo keeps the caller's array itself.
 */
package com.jalvetec.laihuabase.creative.editor.controller

import android.view.Gravity

class ControllerInfo {
    var vertexs: FloatArray = FloatArray(8)
    var rotate: Float = 0f
    var isTouching: Boolean = false
    var isEnableLandscapeOrPortraitOrientationScaling = false
    var gravity = Gravity.TOP
    var showReplaceBtn = true

    fun updateInfo(vertexs: FloatArray, rotate: Float) {
        this.vertexs = vertexs
        this.rotate = rotate
    }
}
