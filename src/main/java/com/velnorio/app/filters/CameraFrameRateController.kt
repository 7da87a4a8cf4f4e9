/*
 * Acts as the capture callback for a camera session's repeating request. applyFpsRange installs a
 * recording request with the given target range and restarts sampling. Each completed capture then
 * adds one normalised sensitivity sample. Every 45 samples the mean and the dwell time are checked
 * against thresholds, which may call applyFpsRange again. Capture callbacks are delivered on the
 * given handler.
 */
package com.velnorio.app.filters

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import android.util.Log
import android.util.Range
import android.view.Surface

// Switches the camera between a default and a low-light frame-rate range,
// driven by the average sensor sensitivity relative to a reference value.
internal class CameraFrameRateController(
    private val camera: CameraDevice,
    private val session: CameraCaptureSession,
    private val surface: Surface,
    private val handler: Handler,
    @JvmField val defaultRange: Range<Int>,
    private val lowLightRange: Range<Int>?,
    private val maxSensitivity: Int,
) : CameraCaptureSession.CaptureCallback() {

    /**
     * This running sum and the sample count are reset every 45 samples and on each range change.
     */
    private var lightSum = 0.0
    private var sampleCount = 0
    /**
     * This is set only by applyFpsRange, so before its first call the dwell time is measured from
     * a nanoTime of 0.
     */
    private var sampleStartNanos = 0L
    private var currentRange: Range<Int> = defaultRange

    @Throws(CameraAccessException::class)
    fun applyFpsRange(range: Range<Int>) {
        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
            set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            set(CaptureRequest.CONTROL_AE_LOCK, false)
            set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            addTarget(surface)
        }
        // The new request replaces the session's repeating request and names this object as its
        // callback. currentRange and the counters change only after this call returns, so a failed
        // call leaves the old state in place.
        session.setRepeatingRequest(request.build(), this, handler)
        currentRange = range
        lightSum = 0.0
        sampleCount = 0
        sampleStartNanos = System.nanoTime()
        android.util.Log.i(
            "FrameFilter",
            "camera frame range set to " + range.lower + "-" + range.upper + " fps",
        )
    }

    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult,
    ) {
        val fallback = defaultRange
        // Sampling is skipped entirely for captures without a sensitivity value, when there is no
        // low-light range, or when maxSensitivity is not positive.
        val sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: return
        val lowRange = lowLightRange ?: return
        val divisor = maxSensitivity
        if (divisor <= 0) return
        // Each sample is sensitivity divided by maxSensitivity. With maxSensitivity 400, a reading
        // of 800 adds 2.0, and a 45-sample mean of 2.0 exceeds 1.7.
        lightSum += sensitivity.toDouble() / divisor
        sampleCount++
        if (sampleCount < 45) return
        val average = lightSum / sampleCount
        lightSum = 0.0
        sampleCount = 0
        // Time spent in the current range: switching needs over 8 s to enter
        // the low-light range and over 40 s to leave it.
        val dwellSeconds = (System.nanoTime() - sampleStartNanos) / 1e9
        android.util.Log.d(
            "FrameFilter",
            String.format(
                "camera light %.2f at %d-%d fps",
                average,
                currentRange.lower,
                currentRange.upper,
            ),
        )
        try {
            // The only switches are from the default range to low-light and back; when
            // currentRange matches neither, nothing changes. A failed switch is logged and the
            // current range is kept.
            if (currentRange == fallback && dwellSeconds > 8.0 && average > 1.7) {
                applyFpsRange(lowRange)
            } else if (currentRange == lowRange && dwellSeconds > 40.0 && average < 0.45) {
                applyFpsRange(fallback)
            }
        } catch (t: Throwable) {
            android.util.Log.w("FrameFilter", "camera frame range switch failed: $t")
        }
    }
}
