/*
 * A Camera1 focus strategy that applies macro focus mode and starts one autofocus pass. When that
 * pass completes, the camera switches back to auto mode, whatever the result.
 */
package com.jalvetec.cameraCore.focus

import android.hardware.Camera

class MacroFocusStrategy : FocusStrategy {
    companion object {
        private const val TAG = "FocusStrategy"
    }

    override fun focusCamera(camera: Camera, parameters: Camera.Parameters) {
        try {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_MACRO
            camera.parameters = parameters
            camera.autoFocus(object : Camera.AutoFocusCallback {
                override fun onAutoFocus(success: Boolean, camera: Camera) {
                    // Errors while restoring auto mode inside the callback are dropped without
                    // logging, unlike the outer catch, which prints the stack trace.
                    try {
                        val parameters = camera.parameters
                        parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                        camera.parameters = parameters
                    } catch (e: Exception) {
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
