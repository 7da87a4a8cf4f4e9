// Stand-in for the CameraX callback relay holding the sink its messages go to.
package cameracontrol

class CallbackRelay(val sink: Any)
