// Stand-in for CameraX's CameraControl.OperationCanceledException used when the camera is not active.
package cameracore

class CameraInactiveException(message: String) : Exception(message)
