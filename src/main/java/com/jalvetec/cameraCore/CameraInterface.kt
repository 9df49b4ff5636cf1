package com.jalvetec.cameraCore

import android.content.Context
import android.graphics.SurfaceTexture

/** One camera API (Camera1 or Camera2) behind the same calls; sizes are [width, height]. */
interface CameraInterface {
    fun init(context: Context)
    fun open(cameraId: Int, listener: CameraListener)
    fun changeCamera(cameraId: Int, listener: CameraListener)
    /** Chooses the preview size and focus mode after opening. */
    fun initCameraParam()
    fun startPreview(surfaceTexture: SurfaceTexture)
    fun setPreviewSize(surfaceTexture: SurfaceTexture?, height: Int, width: Int)
    fun close()
    /** A camera is open. */
    fun currentValid(): Boolean

    /** Sensor orientation in degrees. */
    val orientation: Int
    /** Front camera: the preview is mirrored. */
    val isFlipHorizontal: Boolean
    val previewWH: IntArray
    /** Horizontal and vertical view angle in degrees. */
    val fov: FloatArray
    val supportedPreviewSizes: List<IntArray>

    companion object {
        /** Preview size asked for when nothing else is set. */
        const val DEFAULT_PREVIEW_WIDTH = 1280
        const val DEFAULT_PREVIEW_HEIGHT = 720

        /** The size with the aspect closest to, then the area closest to, width x height. */
        fun chooseSize(sizes: List<IntArray>, width: Int, height: Int): IntArray? {
            if (sizes.isEmpty()) return null
            val target = width.toFloat() / height
            return sizes.minWithOrNull(compareBy<IntArray>(
                { Math.abs(it[0].toFloat() / it[1] - target) },
                { Math.abs(it[0] * it[1] - width * height) }
            ))
        }
    }
}
