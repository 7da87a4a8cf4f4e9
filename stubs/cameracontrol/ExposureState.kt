// Stand-in for CameraX's ExposureStateImpl: exposure index guarded by its lock.
package cameracontrol

class ExposureState {
    val lock = Any()
    var index = 0
}
