/*
 * Does the camera's part for the JVM runs: adds a camera to Robolectric's CameraManager that
 * advertises 15-15, 15-20, 24-30 and 30-30 fps and ISO 100-400, opens it, creates a capture session
 * on a Surface and hands them, in the Camera2Capturer stand-in, to the flutter_webrtc stand-in with
 * a new local track. Robolectric's session keeps no request, so it is wrapped here: each repeating
 * request's frame-rate range is printed and kept, and light() hands capture results to its callback.
 */
package com.velnorio.app;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.webrtc.Camera2Capturer;

/**
 * Extends CameraCaptureSession so it can be handed to the capturer as its session. Only
 * setRepeatingRequest, getDevice and close reach the wrapped session; every other override does
 * nothing.
 */
public final class CameraHost extends CameraCaptureSession {
    /**
     * Public so callers can read back each requested range, in the order the requests arrived.
     */
    public final List<Range<Integer>> ranges = new ArrayList<>();
    private final String trackId;
    private final CameraCaptureSession session;
    /**
     * Only the latest repeating request and callback are kept; light uses them and does nothing
     * before the first request.
     */
    private CaptureRequest request;
    private CaptureCallback callback;

    private CameraHost(String trackId, CameraCaptureSession session) {
        this.trackId = trackId;
        this.session = session;
    }

    @SuppressWarnings("unchecked")
    public static CameraHost add(Context context, String trackId) throws Exception {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // A generic Range array can't be created directly, so a raw array is cast, and that cast
        // is what the unchecked suppression covers.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, (Range<Integer>[]) new Range[]{
                Range.create(15, 15), Range.create(15, 20), Range.create(24, 30), Range.create(30, 30)});
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range.create(100, 400));
        // The camera is registered under the track id, so one string names both the camera and the
        // local track.
        Shadows.shadowOf(manager).addCamera(trackId, characteristics);
        Handler handler = new Handler(Looper.getMainLooper());
        // Single-element arrays let the anonymous callbacks pass the opened device and the
        // configured session out of the method.
        CameraDevice[] device = {null};
        manager.openCamera(trackId, new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) { device[0] = camera; }
            @Override public void onDisconnected(CameraDevice camera) { }
            @Override public void onError(CameraDevice camera, int error) { }
        }, handler);
        // The open and configure callbacks come through the main-looper handler, so the looper is
        // idled before device[0] and session[0] are read; otherwise they could still be null.
        ShadowLooper.idleMainLooper();
        // One Surface serves as both the session's only output and the surface given to the
        // capturer.
        Surface surface = new Surface(new SurfaceTexture(0));
        CameraCaptureSession[] session = {null};
        device[0].createCaptureSession(List.of(surface), new CameraCaptureSession.StateCallback() {
            @Override public void onConfigured(CameraCaptureSession s) { session[0] = s; }
            @Override public void onConfigureFailed(CameraCaptureSession s) { }
        }, handler);
        ShadowLooper.idleMainLooper();
        CameraHost host = new CameraHost(trackId, session[0]);
        // A plugin is made only when sharedSingleton is null, so repeated add calls register their
        // tracks on the same instance.
        if (FlutterWebRTCPlugin.sharedSingleton == null) new FlutterWebRTCPlugin();
        // The capturer gets this host rather than the raw session, so its repeating requests go
        // through the override below.
        FlutterWebRTCPlugin.sharedSingleton.addLocalTrack(new LocalVideoTrack(trackId),
                new Camera2Capturer(manager, device[0], host, surface, handler));
        return host;
    }

    /** Hands count capture results of the given sensor sensitivity to the repeating request's callback. */
    public void light(int sensitivity, int count) {
        // Returns at once if no repeating request has come yet. Results are delivered on the
        // caller's thread and carry only SENSOR_SENSITIVITY: light(400, 3) makes three
        // onCaptureCompleted calls reporting 400.
        for (int i = 0; i < count && callback != null; i++) {
            callback.onCaptureCompleted(this, request, TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.SENSOR_SENSITIVITY, sensitivity).build());
        }
    }

    @Override
    public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler)
            throws android.hardware.camera2.CameraAccessException {
        // Every repeating request must carry CONTROL_AE_TARGET_FPS_RANGE, since its bounds are
        // read without a check.
        Range<Integer> range = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        System.out.println("  camera " + trackId + " repeating request at " + range.getLower() + "-" + range.getUpper() + " fps");
        ranges.add(range);
        this.request = request;
        this.callback = callback;
        // The range is recorded before forwarding, so it is kept even if the wrapped session
        // throws.
        return session.setRepeatingRequest(request, callback, handler);
    }

    @Override public CameraDevice getDevice() { return session.getDevice(); }
    @Override public void prepare(Surface surface) { }
    @Override public void prepare(int maxCount, Surface surface) { }
    @Override public void tearDown(Surface surface) { }
    @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configs) { }
    @Override public int capture(CaptureRequest request, CaptureCallback listener, Handler handler) { return 0; }
    @Override public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) { return 0; }
    @Override public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) { return 0; }
    @Override public void stopRepeating() { }
    @Override public void abortCaptures() { }
    @Override public boolean isReprocessable() { return false; }
    @Override public Surface getInputSurface() { return null; }
    /**
     * Closing the wrapper also closes the wrapped session.
     */
    @Override public void close() { session.close(); }
}
