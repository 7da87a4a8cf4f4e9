// Stand-in for CameraX's wrapper around a CameraDevice.StateCallback (runs it on an executor).
package cameracontrol

class DeviceCallbackWrapper(val wrapped: Any)
