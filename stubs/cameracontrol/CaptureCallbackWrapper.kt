// Stand-in for CameraX's wrapper around a CameraCaptureSession.CaptureCallback (runs it on an executor).
package cameracontrol

class CaptureCallbackWrapper(val wrapped: Any)
