package com.jalvetec.laihuabase.video.media.provider

import android.content.Context
import com.jalvetec.cameraCore.CameraListener
import com.jalvetec.cameraCore.CameraProxy
import com.jalvetec.laihuabase.illustrate.bean.LENS_FRONT

/**
 * Frames of the device camera through a CameraProxy. Camera type 1 is the front camera, 2 the
 * back camera.
 */
class CameraMediaProvider(private val context: Context, listener: IMediaProviderListener?) : BaseMediaProvider(listener) {

    private var cameraType = LENS_FRONT
    private var cameraProxy: CameraProxy? = null

    fun getCameraProxy(): CameraProxy? = cameraProxy

    fun switchCamera(type: Int) {
        cameraType = type
    }

    private fun cameraId() = if (cameraType == LENS_FRONT) 1 else 0

    override fun prepare() {
        setStatus(Status.PREPARING)
        val proxy = cameraProxy ?: CameraProxy(context).also { cameraProxy = it }
        proxy.openCamera(cameraId(), object : CameraListener {
            override fun onOpenSuccess() {
                setStatus(Status.RUNNING)
                listener?.onProviderReady()
            }

            override fun onOpenFail() {
                setStatus(Status.FAILURE)
                listener?.onProviderFailure()
            }
        })
    }

    /** Opens the camera again (after stop or a camera switch). */
    fun start() {
        prepare()
    }

    override fun stop() {
        cameraProxy?.releaseCamera()
        cameraProxy = null
        setStatus(Status.STOPPED)
    }
}
