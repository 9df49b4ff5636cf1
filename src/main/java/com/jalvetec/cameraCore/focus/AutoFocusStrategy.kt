/*
 * A Camera1 focus strategy that sets auto focus mode, applies the parameters and starts one
 * autofocus pass. Its callback reapplies auto mode whether or not focusing succeeded. Exceptions
 * thrown while setting up the pass are printed and swallowed.
 */
package com.jalvetec.cameraCore.focus

import android.hardware.Camera

class AutoFocusStrategy : FocusStrategy {

    override fun focusCamera(camera: Camera, parameters: Camera.Parameters) {
        try {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            camera.parameters = parameters
            camera.autoFocus(object : Camera.AutoFocusCallback {
                override fun onAutoFocus(success: Boolean, camera: Camera) {
                    val parameters = camera.parameters
                    parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                    camera.parameters = parameters
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
