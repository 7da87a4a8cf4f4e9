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
    public final int mode;

    public CameraFpsTask(CameraDevice cameraDevice, CameraCaptureSession cameraCaptureSession, Surface surface, Handler handler, Range range, Range[] rangeArr, int i) {
        this.camera = cameraDevice;
        this.session = cameraCaptureSession;
        this.surface = surface;
        this.handler = handler;
        this.currentRange = range;
        this.availableRanges = rangeArr;
        this.mode = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CameraDevice cameraDevice = this.camera;
        CameraCaptureSession cameraCaptureSession = this.session;
        Surface surface = this.surface;
        Handler handler = this.handler;
        Range range = this.currentRange;
        Range[] rangeArr = this.availableRanges;
        int i = this.mode;
        // Any Throwable from choosing or applying the range is only logged as a warning, so it
        // never reaches the thread running this task.
        try {
            CameraFrameRateController cameraFrameRateController = new CameraFrameRateController(cameraDevice, cameraCaptureSession, surface, handler, range, FrameFilterUtils.pickFpsRange(rangeArr, 20), i);
            cameraFrameRateController.applyFpsRange(cameraFrameRateController.defaultRange);
        } catch (Throwable th) {
            Log.w("FrameFilter", "camera frame range not set: " + th);
        }
    }
}
