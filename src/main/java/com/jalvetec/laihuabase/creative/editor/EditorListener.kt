package com.jalvetec.laihuabase.creative.editor

import com.jalvetec.laihuabase.model.Sprite

/**
 * What the element editor reports while the user works on the scene: selection, taps, drags and
 * scaling of elements or of the canvas.
 */
interface EditorListener {
    fun onSceneMoved(dstPos: Int) {}
    fun onStartDrag() {}
    fun onDragging(width: Int, height: Int, touchX: Float, touchY: Float) {}
    fun onStopDrag(touchX: Float, touchY: Float, isDetele: Boolean) {}
    fun onSelectedElement(sprite: Sprite, index: Int, isChanged: Boolean) {}
    fun cancelSelected() {}
    fun doubleTap(sprite: Sprite, index: Int) {}
    fun doubleTapSubtitle() {}
    fun doubleSelected(sprite: Sprite, index: Int) {}
    fun editSingleTap(sprite: Sprite, index: Int) {}
    fun notifyElementUpdate(sprite: Sprite, index: Int) {}
    fun onStartScaleAndRotate() {}
    fun onStopScaleAndRotate() {}
    fun onStartScaleLayout() {}
    fun onStopScaleLayout() {}
}
