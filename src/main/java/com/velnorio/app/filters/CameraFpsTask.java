/*
 * Runnable that changes the frame-rate range of a running camera2 capture session: it builds a
 * CameraFrameRateController from the camera, session, output surface, handler, current range and a
 * range chosen by FrameFilterUtils.pickFpsRange with 20, then applies the controller's default
 * range.
 */
package com.velnorio.app.filters;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

public final class CameraFpsTask implements Runnable {

    public final CameraDevice camera;

    public final CameraCaptureSession session;

    public final Surface surface;

    public final Handler handler;

    public final Range currentRange;

    public final Range[] availableRanges;

    /**
     * Passed through unchanged to CameraFrameRateController.
     */
    public final int maxSensitivity;

    public CameraFpsTask(CameraDevice camera, CameraCaptureSession session, Surface surface, Handler handler, Range currentRange, Range[] availableRanges, int maxSensitivity) {
        this.camera = camera;
        this.session = session;
        this.surface = surface;
        this.handler = handler;
        this.currentRange = currentRange;
        this.availableRanges = availableRanges;
        this.maxSensitivity = maxSensitivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any Throwable from choosing or applying the range is only logged as a warning, so it
        // never reaches the thread running this task.
        try {
            CameraFrameRateController controller = new CameraFrameRateController(camera, session, surface, handler, currentRange, FrameFilterUtils.pickFpsRange(availableRanges, 20), maxSensitivity);
            controller.applyFpsRange(controller.defaultRange);
        } catch (Throwable t) {
            Log.w("FrameFilter", "camera frame range not set: " + t);
        }
    }
}
