/*
 * Stand-in for WebRTC's org.webrtc.Camera2Capturer and its running camera2 session: holds only the
 * fields that the camera frame-rate retry reads by reflection, the camera manager and, in the
 * current session, the camera device, capture session, output surface and camera thread handler.
 */
package org.webrtc;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.view.Surface;

public class Camera2Capturer {
    private final CameraManager cameraManager;
    private final Camera2Session currentSession;

    public Camera2Capturer(CameraManager cameraManager, CameraDevice cameraDevice,
                           CameraCaptureSession captureSession, Surface surface, Handler cameraThreadHandler) {
        this.cameraManager = cameraManager;
        this.currentSession = new Camera2Session(cameraDevice, captureSession, surface, cameraThreadHandler);
    }

    static final class Camera2Session {
        private final CameraDevice cameraDevice;
        private final CameraCaptureSession captureSession;
        private final Surface surface;
        private final Handler cameraThreadHandler;

        Camera2Session(CameraDevice cameraDevice, CameraCaptureSession captureSession, Surface surface,
                       Handler cameraThreadHandler) {
            this.cameraDevice = cameraDevice;
            this.captureSession = captureSession;
            this.surface = surface;
            this.cameraThreadHandler = cameraThreadHandler;
        }
    }
}
