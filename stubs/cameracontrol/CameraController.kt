// Stand-in for CameraX's Camera2CameraControlImpl: capture-result listeners and session config updates.
package cameracontrol

class CameraController {
    val listeners = ArrayList<ExposureResultListener>()
    var sessionUpdates = 0

    fun addCaptureResultListener(listener: ExposureResultListener) { listeners.add(listener) }
    fun removeCaptureResultListener(listener: ExposureResultListener) { listeners.remove(listener) }
    fun updateSessionConfig() { sessionUpdates++ }
}
