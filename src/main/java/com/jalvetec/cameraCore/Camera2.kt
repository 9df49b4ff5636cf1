/*
 * Drives android.hardware.camera2 behind CameraInterface. open resolves the camera id, starts a
 * HandlerThread and opens the device asynchronously, so onOpenSuccess and later failures arrive on
 * that thread. initCameraParam only stores the chosen size and computes fov from sensor size and
 * focal length. startPreview applies the size to the SurfaceTexture and builds a one-surface
 * session with a repeating preview request. device and session are written from the handler thread
 * and read from the caller's thread, and close tears everything down in order, ending with the
 * thread.
 */
package com.jalvetec.cameraCore

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.jalvetec.xlog.JalvetecLogger
import kotlin.math.atan

/** The camera through android.hardware.camera2; callbacks come on its own thread. */
class Camera2 : CameraInterface {
    private var manager: CameraManager? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * Kept so the next startPreview or close can release it.
     */
    private var previewSurface: Surface? = null
    private var characteristics: CameraCharacteristics? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    override var orientation = 0
        private set
    override var isFlipHorizontal = false
        private set
    override val previewWH = intArrayOf(CameraInterface.DEFAULT_PREVIEW_WIDTH, CameraInterface.DEFAULT_PREVIEW_HEIGHT)
    override val fov = floatArrayOf(0f, 0f)

    override val supportedPreviewSizes: List<IntArray>
        get() = characteristics?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java)
            ?.map { intArrayOf(it.width, it.height) } ?: emptyList()

    override fun init(context: Context) {
        // as? leaves manager null if the service is missing; open then reports failure.
        manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    }

    @SuppressLint("MissingPermission")
    override fun open(cameraId: Int, listener: CameraListener) {
        close()
        val mgr = manager
        // cameraId is first an index into cameraIdList, then an id string. With ids ["0","2"],
        // cameraId 1 gives "2". cameraId 2 has no index, so the fallback finds "2". cameraId 5
        // gives null and goes to onOpenFail.
        val id = mgr?.cameraIdList?.let { ids -> ids.getOrNull(cameraId) ?: ids.firstOrNull { it == cameraId.toString() } }
        if (mgr == null || id == null) {
            listener.onOpenFail()
            return
        }
        // Each open gets a fresh thread; the close at the top has already quit the previous one.
        val t = HandlerThread("Camera2").apply { start() }
        thread = t
        handler = Handler(t.looper)
        try {
            val c = mgr.getCameraCharacteristics(id)
            characteristics = c
            // Orientation falls back to 0 when the sensor does not report it.
            orientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            isFlipHorizontal = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            // openCamera returns at once. The device is set and success is reported later, in
            // onOpened on the handler thread.
            mgr.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    device = camera
                    listener.onOpenSuccess()
                }

                // A disconnect clears device without calling the listener, so currentValid just
                // turns false.
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    device = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    device = null
                    JalvetecLogger.e("Camera2 error $error")
                    listener.onOpenFail()
                }
            }, handler)
        } catch (e: Exception) {
            // Errors thrown while querying or opening, such as CameraAccessException or
            // SecurityException, report failure on the caller's thread.
            JalvetecLogger.e("Camera2 open $cameraId: ${e.message}")
            listener.onOpenFail()
        }
    }

    override fun changeCamera(cameraId: Int, listener: CameraListener) = open(cameraId, listener)

    /**
     * Unlike Camera1, the chosen size is only stored in previewWH; startPreview applies it to the
     * texture buffer. With no characteristics the size list is empty and previewWH stays as it
     * was.
     */
    override fun initCameraParam() {
        CameraInterface.chooseSize(supportedPreviewSizes, previewWH[0], previewWH[1])?.let {
            previewWH[0] = it[0]
            previewWH[1] = it[1]
        }
        val c = characteristics ?: return
        val size = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        val focal = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
        if (size != null && focal != null && focal > 0) {
            // Field of view is 2·atan(sensor side / (2·focal length)). Example: width 6.4 mm and
            // focal 4.0 mm give atan(0.8) ≈ 38.7°, doubled to about 77.3°.
            fov[0] = Math.toDegrees(2 * atan(size.width / (2 * focal)).toDouble()).toFloat()
            fov[1] = Math.toDegrees(2 * atan(size.height / (2 * focal)).toDouble()).toFloat()
        }
    }

    @Suppress("DEPRECATION")
    override fun startPreview(surfaceTexture: SurfaceTexture) {
        val cam = device ?: return
        // The buffer size must be set before the Surface is built so the camera streams at
        // previewWH.
        surfaceTexture.setDefaultBufferSize(previewWH[0], previewWH[1])
        // Releases the Surface from an earlier preview before replacing it.
        previewSurface?.release()
        val surface = Surface(surfaceTexture).also { previewSurface = it }
        try {
            cam.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // Stored so setPreviewSize and close can close it.
                    session = s
                    val request = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                        addTarget(surface)
                        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                    }
                    // The repeating request keeps frames flowing until the session closes; no
                    // per-capture callback is needed.
                    s.setRepeatingRequest(request.build(), null, handler)
                }

                // A failed configuration is only logged; session stays null and no frames arrive.
                override fun onConfigureFailed(s: CameraCaptureSession) {
                    JalvetecLogger.e("Camera2 preview session failed")
                }
            }, handler)
        } catch (e: Exception) {
            JalvetecLogger.e("Camera2 preview: ${e.message}")
        }
    }

    /**
     * Parameters come as height then width. The device stays open while only the session is
     * rebuilt, and startPreview applies the new buffer size. With a null texture the preview just
     * stops.
     */
    override fun setPreviewSize(surfaceTexture: SurfaceTexture?, height: Int, width: Int) {
        previewWH[0] = width
        previewWH[1] = height
        session?.close()
        session = null
        surfaceTexture?.let { startPreview(it) }
    }

    /**
     * The session is closed before the device, the Surface is released once nothing targets it,
     * and the thread is quit last; quitSafely still runs messages already queued.
     */
    override fun close() {
        session?.close()
        session = null
        device?.close()
        device = null
        previewSurface?.release()
        previewSurface = null
        thread?.quitSafely()
        thread = null
        handler = null
    }

    /**
     * False while an open is still pending, because device is only set in onOpened.
     */
    override fun currentValid(): Boolean = device != null
}
