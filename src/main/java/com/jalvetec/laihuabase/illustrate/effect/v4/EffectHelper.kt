package com.jalvetec.laihuabase.illustrate.effect.v4

import android.content.Context
import com.jalvetec.laihuabase.illustrate.effect.v4.effect.EffectInterface
import com.jalvetec.laihuabase.illustrate.effect.v4.effect.EffectManager
import com.jalvetec.laihuabase.illustrate.effect.v4.model.ComposerNode

/**
 * The camera effects (beauty, filter, portrait matting) of the presentation recorder. The
 * effect SDK isn't part of this build, so this is a plain stand-in: it keeps the chosen settings
 * and hands camera textures through unprocessed.
 */
class EffectHelper(private val context: Context, val type: EffectManager.EffectType) {

    private var listener: EffectInterface.OnEffectListener? = null
    private var initialized = false
    private var frontCamera = true
    private var composeNodes: Array<String> = emptyArray()
    private val nodeValues = HashMap<String, Float>()
    private val algorithms = HashSet<String>()
    private var filterPath = ""
    private var filterIntensity = 0f
    private var imageWidth = 0
    private var imageHeight = 0
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var fov = 0f

    /** Whether the effects are switched on (set once the engine has started). */
    var isEffectOn = false

    /** Whether a filter may be applied. */
    var isEnableFilter = true
        private set

    fun setOnEffectListener(listener: EffectInterface.OnEffectListener) {
        this.listener = listener
    }

    /** Starts the engine; reports onEffectInitialized once ready. */
    fun init() {
        listener?.onEffectInitialized()
    }

    fun setIsInitlization(init: Boolean) {
        initialized = init
    }

    /** Applies the settings kept from before the engine was (re)started. */
    fun recoverStatus() {
        if (filterPath.isNotEmpty()) setFilter(filterPath)
    }

    fun destroy() {
        initialized = false
        listener = null
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
    }

    fun onCameraChanged() {
        frontCamera = !frontCamera
    }

    fun isFrontCamera() = frontCamera

    fun setImageSize(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
    }

    fun adjustTextureBuffer(orientation: Int, flipHorizontal: Boolean, flipVertical: Boolean) {}

    fun setFov(fov: Float) {
        this.fov = fov
    }

    fun onMove(x: Float, y: Float) {}

    fun onUp() {}

    fun setFilterEnable(enable: Boolean) {
        isEnableFilter = enable
    }

    /** Chooses the filter resource; "" removes the filter. */
    fun setFilter(path: String): Boolean {
        filterPath = path
        return true
    }

    fun updateFilterIntensity(intensity: Float): Boolean {
        filterIntensity = intensity
        return filterPath.isNotEmpty()
    }

    fun setComposeNodes(nodes: Array<String>): Boolean {
        composeNodes = nodes
        return true
    }

    /** Sets a beauty value; only nodes set through setComposeNodes take it. */
    fun updateComposeNode(node: ComposerNode, update: Boolean): Boolean {
        if (!composeNodes.contains(node.node)) return false
        if (update) nodeValues[node.node + ":" + node.key] = node.value
        return true
    }

    fun addAlgorithmTask(key: String, enable: Boolean) {
        if (enable) algorithms.add(key) else algorithms.remove(key)
    }

    /**
     * Matting of the camera texture onto the virtual background texture. Without the engine the
     * camera texture is returned as it is.
     */
    fun processMattingTexture(
        textureId: Int, backgroundTexture: Int, format: Any?, width: Int, height: Int,
        orientation: Int, flipHorizontal: Boolean, rotation: Any?, timestamp: Long
    ): Int = textureId
}
