/*
 * A single-method contract for applying a focus mode to an open Camera1 camera.
 */
package com.jalvetec.cameraCore.focus

import android.hardware.Camera

interface FocusStrategy {
    fun focusCamera(camera: Camera, parameters: Camera.Parameters)
}
