// Stand-in for the CameraX request processor that TaskRunnable kind 7 forwards an id and completer to.
package cameracontrol

import androidx.concurrent.futures.CallbackToFutureAdapter

fun interface RequestProcessor {
    fun process(id: Int, completer: CallbackToFutureAdapter.Completer<*>)
}
