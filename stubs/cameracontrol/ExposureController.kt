// Stand-in for CameraX's ExposureControl: camera control, active flag, running exposure task, exposure state.
package cameracontrol

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.camera.core.CameraControl

class ExposureController(val control: Any, val state: Any) {
    var active = false
    var runningCompleter: CallbackToFutureAdapter.Completer<*>? = null
    var runningListener: ExposureResultListener? = null

    /** Fails and forgets the running exposure change and unregisters its listener. */
    fun cancelRunning() {
        runningCompleter?.setException(CameraControl.OperationCanceledException("Cancelled by another setExposureCompensationIndex()"))
        runningCompleter = null
        runningListener?.let { (control as CameraController).removeCaptureResultListener(it) }
        runningListener = null
    }
}
