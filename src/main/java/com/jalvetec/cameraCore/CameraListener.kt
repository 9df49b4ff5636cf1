package com.jalvetec.cameraCore

/** Result of opening a camera. */
interface CameraListener {
    fun onOpenSuccess()
    fun onOpenFail()
}
