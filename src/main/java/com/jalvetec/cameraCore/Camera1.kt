/*
 * Drives the deprecated android.hardware.Camera behind CameraInterface, with listener calls made
 * synchronously on the calling thread. The expected order is init, then open, then
 * initCameraParam, then startPreview, with setPreviewSize for later size changes and close at the
 * end. open and changeCamera both close any held camera before opening another. previewWH and fov
 * are filled in place, so readers holding the arrays see the updates.
 */
package com.jalvetec.cameraCore

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import com.jalvetec.cameraCore.focus.FocusStrategyFactory
import com.jalvetec.xlog.JalvetecLogger

/** The camera through android.hardware.Camera. */
@Suppress("DEPRECATION")
class Camera1 : CameraInterface {
    private var camera: Camera? = null
    private var cameraId = 0
    private var context: Context? = null

    override var orientation = 0
        private set
    override var isFlipHorizontal = false
        private set
    override val previewWH = intArrayOf(CameraInterface.DEFAULT_PREVIEW_WIDTH, CameraInterface.DEFAULT_PREVIEW_HEIGHT)
    override val fov = floatArrayOf(0f, 0f)

    override val supportedPreviewSizes: List<IntArray>
        get() = camera?.parameters?.supportedPreviewSizes?.map { intArrayOf(it.width, it.height) } ?: emptyList()

    override fun init(context: Context) {
        // The application context is kept, so holding it does not keep an Activity alive.
        this.context = context.applicationContext
    }

    override fun open(cameraId: Int, listener: CameraListener) {
        // Releases any camera held from an earlier open before another is opened.
        close()
        val opened = try {
            // An id at or past the camera count yields null instead of throwing. Camera.open
            // throws RuntimeException when the camera is busy or unavailable; that is caught,
            // logged and turned into null.
            if (cameraId >= Camera.getNumberOfCameras()) null else Camera.open(cameraId)
        } catch (e: RuntimeException) {
            JalvetecLogger.e("Camera1 open $cameraId: ${e.message}")
            null
        }
        if (opened == null) {
            listener.onOpenFail()
            return
        }
        camera = opened
        this.cameraId = cameraId
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        orientation = info.orientation
        // Front cameras are flagged so the preview can be mirrored.
        isFlipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        listener.onOpenSuccess()
    }

    override fun changeCamera(cameraId: Int, listener: CameraListener) = open(cameraId, listener)

    override fun initCameraParam() {
        val cam = camera ?: return
        val params = cam.parameters
        // Example: with supported sizes 1920x1080 and 640x480 and previewWH 1280x720, the aspect
        // gaps are about 0 and 0.44, so 1920x1080 is chosen. With no supported sizes, previewWH
        // and the parameters stay as they were.
        CameraInterface.chooseSize(supportedPreviewSizes, previewWH[0], previewWH[1])?.let {
            params.setPreviewSize(it[0], it[1])
            previewWH[0] = it[0]
            previewWH[1] = it[1]
        }
        fov[0] = params.horizontalViewAngle
        fov[1] = params.verticalViewAngle
        // getParameters hands back a separate object, so changes take effect only when written
        // back here. Focus then reads the applied parameters fresh.
        cam.parameters = params
        try {
            FocusStrategyFactory.getFocusStrategy().focusCamera(cam, cam.parameters)
        } catch (e: RuntimeException) {
            JalvetecLogger.e("Camera1 focus: ${e.message}")
        }
    }

    override fun startPreview(surfaceTexture: SurfaceTexture) {
        val cam = camera ?: return
        cam.setPreviewTexture(surfaceTexture)
        cam.startPreview()
    }

    /**
     * Parameters come as height then width. The preview is stopped before the size is changed, and
     * with a null texture it stays stopped.
     */
    override fun setPreviewSize(surfaceTexture: SurfaceTexture?, height: Int, width: Int) {
        val cam = camera ?: return
        cam.stopPreview()
        val params = cam.parameters
        params.setPreviewSize(width, height)
        cam.parameters = params
        previewWH[0] = width
        previewWH[1] = height
        surfaceTexture?.let { startPreview(it) }
    }

    override fun close() {
        camera?.let {
            // Errors from stopping are ignored so that release is always reached.
            try {
                it.stopPreview()
                it.setPreviewCallback(null)
            } catch (e: RuntimeException) {
            }
            it.release()
        }
        camera = null
    }

    override fun currentValid(): Boolean = camera != null
}
