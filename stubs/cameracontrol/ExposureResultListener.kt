// Stand-in for CameraX's capture-result listener waiting for an exposure index: holds the index and the completer it was given.
package cameracontrol

import androidx.concurrent.futures.CallbackToFutureAdapter

class ExposureResultListener(val index: Int, val completer: CallbackToFutureAdapter.Completer<*>)
