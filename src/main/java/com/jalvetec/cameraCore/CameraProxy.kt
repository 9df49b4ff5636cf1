/*
 * Wraps one camera backend, picked at construction, together with a TextureHolder that owns the
 * preview SurfaceTexture. Camera2 is used on API 21 and later unless the lowercased model is in
 * the blacklist; otherwise Camera1 is used. Callers open or switch cameras with a listener, and
 * the proxy runs initCameraParam and records the id before forwarding success. startPreview must
 * run first: it creates the texture that preview, setPreviewSize and getTimeStamp read. Size,
 * orientation and field-of-view queries pass straight through to the backend.
 */
package com.jalvetec.cameraCore

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Build
import com.jalvetec.xlog.JalvetecLogger

class CameraProxy(mContext: Context) {

    companion object {
        private const val TAG = "CameraProxy"
    }

    /**
     * Starts at 0 and changes only after a successful open or switch, so isFrontCamera is false
     * until a camera with id 1 has opened.
     */
    private var mCameraId = 0
    private var mCamera: CameraInterface

    private val textureHolder: TextureHolder

    init {
        JalvetecLogger.d("Build.MODEL.toLowerCase() =" + Build.MODEL.toLowerCase())

        // Camera2 from API 21 on, unless the device model is blacklisted; otherwise Camera1
        mCamera = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!Camera2BlackList.CAM2_BLACK_LIST.contains(Build.MODEL.toLowerCase())) {
                Camera2()
            } else {
                Camera1()
            }
        } else Camera1()

        textureHolder = TextureHolder()
        mCamera.init(mContext)
    }

    fun isCameraValid(): Boolean {
        return mCamera.currentValid()
    }

    /**
     * Closes at most three times. With timeOut at 2, the checks see 2 and 1 and continue, then see
     * 0 and stop. It also stops early once currentValid is false, and returns even if the camera
     * still reports valid.
     */
    private fun makeSureCameraRelease() {
        var timeOut = 2
        while (true) {
            releaseCamera()
            if (!isCameraValid()) {
                break
            }
            if (timeOut-- <= 0) {
                break
            }
        }
    }

    /**
     * 打开相机
     */
    fun openCamera(cameraId: Int, listener: CameraListener): Boolean {
        // Returns false when opening throws, and true otherwise. Success or failure is also
        // reported through the listener.
        try {
            // Closing first lets openCamera be called again on a proxy that already holds an open
            // camera.
            makeSureCameraRelease()
            mCamera.open(cameraId, object : CameraListener {
                override fun onOpenSuccess() {
                    mCamera.initCameraParam()
                    // Set before the caller's onOpenSuccess runs, so isFrontCamera reports the
                    // new id inside that callback.
                    mCameraId = cameraId
                    listener.onOpenSuccess()
                }

                override fun onOpenFail() {
                    listener.onOpenFail()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            JalvetecLogger.e("打开摄像头失败" + e.message)
            listener.onOpenFail()
            return false
        }
        return true
    }

    /**
     * Unlike openCamera, this does not release the current camera first and returns no status, so
     * failures reach the caller only through the listener.
     */
    fun changeCamera(cameraId: Int, listener: CameraListener) {
        try {
            mCamera.changeCamera(cameraId, object : CameraListener{
                override fun onOpenSuccess() {
                    mCamera.initCameraParam()
                    mCameraId = cameraId
                    listener.onOpenSuccess()
                }

                override fun onOpenFail() {
                    listener.onOpenFail()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            JalvetecLogger.e("打开摄像头失败" + e.message)
            listener.onOpenFail()
        }
    }

    fun releaseCamera() {
        mCamera.close()
    }

    fun updateTexture() {
        textureHolder.updateTexImage()
    }

    /**
     * The fallback is wall-clock milliseconds, while the SurfaceTexture branch returns the
     * timestamp of the last updated frame, so the two branches use different units.
     */
    fun getTimeStamp(): Long {
        return if (textureHolder.surfaceTexture == null) {
            System.currentTimeMillis()
        } else {
            textureHolder.surfaceTexture!!.timestamp
        }
    }

    fun startPreview(listener: SurfaceTexture.OnFrameAvailableListener) {
        JalvetecLogger.d("startPreview")
        // Preview starts only if onCreate produced a SurfaceTexture; otherwise nothing happens and
        // nothing is reported.
        textureHolder.onCreate(listener)
        textureHolder.surfaceTexture?.let { st ->
            mCamera.startPreview(st)
        }
    }

    fun deleteTexture() {
        textureHolder.onDestroy()
    }

    fun getOrientation(): Int {
        return mCamera.orientation
    }

    fun isFlipHorizontal(): Boolean {
        return mCamera.isFlipHorizontal
    }

    /**
     * Id 1 is treated as the front camera, whichever backend is in use.
     */
    fun isFrontCamera(): Boolean {
        return mCameraId == 1
    }

    /**
     * previewWH holds the width at index 0 and the height at index 1.
     */
    fun getPreviewHeight(): Int {
        return mCamera.previewWH[1]
    }

    fun getPreviewWidth(): Int {
        return mCamera.previewWH[0]
    }

    fun getPreviewTexture(): Int {
        return textureHolder.mSurfaceTextureID
    }

    fun getFov(): FloatArray {
        return mCamera.fov
    }

    fun getSupportPreviewSizes(): List<IntArray> {
        return mCamera.supportedPreviewSizes
    }

    /**
     * Takes height before width and passes the holder's current SurfaceTexture, which can be null
     * if no texture has been created yet.
     */
    fun setPreviewSize(height: Int, width: Int) {
        mCamera.setPreviewSize(textureHolder.surfaceTexture, height, width)
    }
}
