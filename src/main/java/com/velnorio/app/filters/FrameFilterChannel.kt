/*
 * Handles Flutter method-channel calls that drive a camera frame filter. Each call name selects a
 * branch that reads arguments, updates shared static state and replies through the result. The
 * companion holds one FrameFilter and one FaceWatchProcessor that every channel instance shares:
 * setParams and setPolicy write into the FrameFilter, attach installs it as a processor on a local
 * WebRTC video track, and stats reads its counters back. Colour settings pass through
 * applyBrightnessMatrix and BeautyProcessor.buildColorMatrix, and face settings are validated by
 * buildFaceParams. Anything thrown inside a branch becomes a "frame_filter" error reply.
 */
package com.velnorio.app.filters

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import kotlin.math.abs
import camera.support.TaskRunnable
import kotlin.jvm.internal.Ref

class FrameFilterChannel(val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "engine" -> {
                    // The flags are tested in a fixed order: active, then key, then catalog, then
                    // flip. A call that carries both active and key therefore only reports status.
                    // With none of them set, the call enables the engine, and it passes facebetter
                    // as true only when that argument is exactly true.
                    val key = call.argument<String>("key")
                    if (call.argument<Any>("active") == true) {
                        // Reports whether the engine is actually running, not merely requested.
                        val active = synchronized(BeautyProcessor::class.java) {
                            val engine = BeautyProcessor.engine
                            BeautyProcessor.enabled && engine != null && engine.usable()
                        }
                        result.success(active)
                    } else if (key != null) {
                        val value = call.argument<Any>("value")
                        // A key with a null value is ignored but still answered true, and so is
                        // any set when no engine exists.
                        if (value != null) BeautyProcessor.engine?.set(key, value)
                        result.success(true)
                    } else if (call.argument<Any>("catalog") == true) {
                        // Without an engine the reply is an empty map, not null.
                        result.success(
                            BeautyProcessor.engine?.catalog() ?: emptyMap<String, Any>()
                        )
                    } else if (call.argument<Any>("flip") == true) {
                        BeautyProcessor.engine?.flipInput()
                        result.success(true)
                    } else {
                        result.success(
                            BeautyProcessor.enableEngine(
                                call.argument<Any>("facebetter") == true,
                            ),
                        )
                    }
                }

                "capability" -> {
                    // A cached answer is returned unless refresh is exactly true, so the first
                    // call, and any refresh, runs a new probe.
                    if (call.argument<Any>("refresh") != true && cachedCapability != null) {
                        result.success(cachedCapability)
                        return
                    }
                    // The probe runs on a separate daemon thread and is handed the main-looper
                    // handler and the pending result, so replying is left to DeviceTierProbe
                    // rather than this branch.
                    val main = Handler(Looper.getMainLooper())
                    val probe = Thread(
                        DeviceTierProbe(this, main, result),
                        "frame-filter-probe"
                    ).apply { isDaemon = true; name = "frame-filter-probe" }
                    probe.start()
                }

                "setPolicy" -> {
                    val name = call.argument<String>("maxTier")
                    // Tier codes: off = 1, color = 2, full = 3, anything else = 4.
                    val tier = when (name) {
                        "full" -> FrameFilter.TIER_BEAUTY
                        "color" -> FrameFilter.TIER_COLOR
                        "off" -> FrameFilter.TIER_OFF
                        else -> FrameFilter.TIER_FILTER
                    }
                    // Both steps run under the lock on filterState, so another block synchronized
                    // on it sees the new userTier only after applyTier has run.
                    synchronized(filterState) {
                        filterState.userTier = tier
                        filterState.applyTier()
                    }
                    result.success(true)
                }

                "stats" -> {
                    // Engine status is reported only while BeautyProcessor.enabled is set; a
                    // missing engine or a null status becomes an empty string.
                    val engineStatus = if (BeautyProcessor.enabled) BeautyProcessor.engine?.status().orEmpty() else ""
                    result.success(
                        mapOf(
                            "engine" to engineStatus,
                            "frames" to filterState.processedCount,
                            "avgMs" to filterState.avgFrameMs,
                            "tier" to FrameFilter.tierName(filterState.tier).lowercase(),
                            "maxTier" to FrameFilter.tierName(filterState.baseTier).lowercase(),
                            "drop" to filterState.slowReason,
                            "drops" to filterState.slowCount,
                            "pressure" to filterState.pressureLevel,
                            "policy" to FrameFilter.tierName(filterState.userTier).lowercase(),
                            "analysisMs" to (filterState.faceTracker?.averageMs ?: 0.0),
                            "shed" to filterState.shedLevel,
                            "gpu" to filterState.gpuActive,
                            "gpuMs" to (Math.round(filterState.lastGpuFrameMs * 10) / 10.0),
                            "gpuUnavailable" to filterState.cpuFallback,
                            "timing" to filterState.frameLock.stageMs.let { stages ->
                                val values = doubleArrayOf(
                                    filterState.avgConvertMs,
                                    filterState.avgCopyMs,
                                    filterState.avgAllocMs,
                                    filterState.avgProcessMs,
                                    stages[0],
                                    stages[1],
                                    stages[2],
                                    stages[3],
                                    stages[4]
                                )
                                // Each timing is rounded to one decimal place: 3.46 becomes
                                // round(34.6) = 35, then 3.5. The order is convert, copy, alloc,
                                // process, then stages 0 to 4, so stageMs needs at least five
                                // entries.
                                values.map { v -> Math.round(v * 10) / 10.0 }
                            },
                            "faceFound" to (
                                filterState.faceTracker?.let {
                                    // A face counts as found if the last one was seen within
                                    // max(0.7 s, 3 × (max(averageMs / 2, 20) + averageMs) ms). For
                                    // averageMs 200 that is 3 × (100 + 200) = 900 ms; for
                                    // averageMs 100 it is 450 ms, so 0.7 s applies. With no
                                    // tracker the answer is false.
                                    it.lastFace != null &&
                                        System.nanoTime() - it.lastFaceNanos < java.lang.Math.max(
                                            700_000_000L,
                                            (((it.averageMs * 0.5).coerceAtLeast(20.0) + it.averageMs) * 3 * 1_000_000).toLong()
                                        )
                                } ?: false
                                )
                        )
                    )
                }

                "clear" -> {
                    filterState.settings = null
                    filterState.setConfig(null)
                    filterState.resetFaceTracker()
                    result.success(true)
                }

                "setParams" -> {
                    // A missing matrix stays null, and each number in it is converted to Float;
                    // the single sliders default to 0 when absent.
                    val matrix = call.argument<List<Number>>("matrix")?.map { it.toFloat() }?.toFloatArray()
                    val smooth = call.argument<Number>("smoothing")?.toFloat() ?: 0f
                    val white = call.argument<Number>("whitening")?.toFloat() ?: 0f
                    val slim = call.argument<Number>("faceSlim")?.toFloat() ?: 0f
                    val eye = call.argument<Number>("eyeEnlarge")?.toFloat() ?: 0f
                    // Brightness is clamped to [-1, 1] here only for the colour matrix; the copy
                    // kept in params gets its own clamp in buildFaceParams.
                    val brightness = (call.argument<Number>("brightness")?.toFloat() ?: 0f).coerceIn(-1f, 1f)
                    // Two outputs come from the same call: params keeps every face and makeup
                    // setting, while config is the colour matrix built from smoothing, whitening
                    // and brightness, plus a StrengthFactors of slim and eye only.
                    filterState.settings = buildFaceParams(call, matrix)
                    val base = BeautyProcessor.buildColorMatrix(
                        smooth,
                        white,
                        applyBrightnessMatrix(matrix, brightness)
                    )
                    val shapeFactors = StrengthFactors(slim, eye, 0f, 0f, 0f)
                    // The StrengthFactors is added through copy only when it reports itself active;
                    // otherwise config is the plain colour result.
                    filterState.setConfig(if (shapeFactors.isActive) base.copy(
                        shapeFactors = shapeFactors
                    ) else base)
                    result.success(true)
                }

                "attach" -> {
                    val trackId = call.argument<String>("trackId")
                    val videoTrack = trackId?.let { FlutterWebRTCPlugin.sharedSingleton?.getLocalTrack(it) }

                    if (videoTrack is LocalVideoTrack) {
                        if (trackId != null) {
                            // Schedules follow-up attach attempts for this track at growing delays.
                            val generation = ++FrameFilterUtils.attachCounter
                            val retryState = Ref.BooleanRef()
                            for (delay in longArrayOf(500L, 1100L, 2000L, 3500L)) {
                                FrameFilterUtils.mainHandler.postDelayed(
                                    TaskRunnable(generation, retryState, trackId),
                                    delay
                                )
                            }
                        }

                        // The swap runs under the filterState lock. The processor is removed from
                        // the old track before it is added to the new one, and any error from that
                        // removal is ignored. A repeated attach to the same track changes nothing.
                        // The track is held through a WeakReference, so this holder does not keep
                        // it alive.
                        synchronized(filterState) {
                            val previousTrack = filterState.trackRef.get()
                            if (previousTrack !== videoTrack) {
                                if (previousTrack != null) {
                                    try {
                                        previousTrack.removeProcessor(filterState)
                                    } catch (_: Throwable) {
                                    }
                                }
                                videoTrack.addProcessor(filterState)
                                filterState.trackRef = WeakReference(videoTrack)
                            }
                        }
                        result.success(true)
                    } else {
                        // Unknown track ids, and tracks that are not local video tracks, get a
                        // false reply and schedule no retries.
                        result.success(false)
                    }
                }

                "faceWatch" -> {
                    val trackId = call.argument<String>("trackId")
                    val videoTrack = trackId?.let { FlutterWebRTCPlugin.sharedSingleton?.getLocalTrack(it) }
                    // The stats are returned even when no track is found, so a bad id still gets
                    // the current values.
                    if (videoTrack is LocalVideoTrack) trackHolder.attach(videoTrack)
                    result.success(trackHolder.stats())
                }

                "faceWatchStop" -> {
                    trackHolder.detach()
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Any throwable, including an argument of the wrong type, becomes an error reply with
            // code frame_filter and the throwable's text as the message.
            result.error("frame_filter", t.toString(), null)
        }
    }

    companion object {
        // Last capability probe result, reused until a refresh is requested.
        @JvmField
        var cachedCapability: Any? = null

        /**
         * This single FrameFilter is shared by all channel instances. It is both the processor
         * added to tracks and the holder of settings and stats.
         */
        @JvmField
        val filterState = FrameFilter()

        /**
         * It starts with an empty weak track reference, so it holds no track until faceWatch
         * attaches one.
         */
        @JvmField
        val trackHolder = FaceWatchProcessor()
            .also { it.trackRef = WeakReference<LocalVideoTrack>(null) }

        /**
         * Reads every face and makeup value from the call, treating missing numbers as 0 except
         * makeupStrength, which defaults to 1. It then drops a matrix that would have no effect
         * and clamps each field.
         */
        @JvmStatic
        fun buildFaceParams(call: MethodCall, matrix: FloatArray?): FilterParams {
            val params = FilterParams()
            params.colors = matrix
            params.brightness = readFloat(call, "brightness")
            params.smoothing = readFloat(call, "smoothing")
            params.whitening = readFloat(call, "whitening")
            params.rosy = readFloat(call, "rosy")
            params.sharpness = readFloat(call, "sharpen")
            params.contour = readFloat(call, "contour")
            params.acne = readFloat(call, "acne")
            params.lipTint = readFloat(call, "lipTint")
            params.blush = readFloat(call, "blush")
            params.faceSlim = readFloat(call, "faceSlim")
            params.chinShrink = readFloat(call, "vShape")
            params.jawSlim = readFloat(call, "narrow")
            params.cheekSlim = readFloat(call, "cheekbone")
            params.shortFace = readFloat(call, "shortFace")
            params.chinLength = readFloat(call, "chin")
            params.lipThickness = readFloat(call, "lipThickness")
            params.browHeight = readFloat(call, "browHeight")
            params.noseSlim = readFloat(call, "noseSlim")
            params.eyeEnlarge = readFloat(call, "eyeEnlarge")
            params.eyeAngle = readFloat(call, "eyeAngle")
            params.forehead = readFloat(call, "forehead")
            params.mouthSize = readFloat(call, "mouthSize")
            params.presetIndex = call.argument<Number>("makeup")?.toInt() ?: 0
            params.presetStrength = call.argument<Number>("makeupStrength")?.toFloat() ?: 1f

            // A matrix that is too short, or whose colour rows are identity, changes nothing.
            val current = params.colors
            if (current != null) {
                val identity = floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f)
                // Only the first 15 entries, the three colour rows of a 4x5 matrix, are compared,
                // with a tolerance of 0.004. A matrix whose first entry is 1.003 therefore still
                // counts as identity and is dropped.
                if (current.size < 15 || (0 until 15).none { abs(current[it] - identity[it]) > 0.004f }) {
                    params.colors = null
                }
            }

            // Brightness, chin, lipThickness, browHeight, eyeAngle, forehead and mouthSize go
            // through clampSigned; the other sliders and makeupStrength go through clampUnit.
            params.brightness = FilterParams.clampSigned(params.brightness)
            params.smoothing = FilterParams.clampUnit(params.smoothing)
            params.whitening = FilterParams.clampUnit(params.whitening)
            params.rosy = FilterParams.clampUnit(params.rosy)
            params.sharpness = FilterParams.clampUnit(params.sharpness)
            params.contour = FilterParams.clampUnit(params.contour)
            params.acne = FilterParams.clampUnit(params.acne)
            params.lipTint = FilterParams.clampUnit(params.lipTint)
            params.blush = FilterParams.clampUnit(params.blush)
            params.faceSlim = FilterParams.clampUnit(params.faceSlim)
            params.chinShrink = FilterParams.clampUnit(params.chinShrink)
            params.jawSlim = FilterParams.clampUnit(params.jawSlim)
            params.cheekSlim = FilterParams.clampUnit(params.cheekSlim)
            params.shortFace = FilterParams.clampUnit(params.shortFace)
            params.noseSlim = FilterParams.clampUnit(params.noseSlim)
            params.eyeEnlarge = FilterParams.clampUnit(params.eyeEnlarge)
            params.chinLength = FilterParams.clampSigned(params.chinLength)
            params.lipThickness = FilterParams.clampSigned(params.lipThickness)
            params.browHeight = FilterParams.clampSigned(params.browHeight)
            params.eyeAngle = FilterParams.clampSigned(params.eyeAngle)
            params.forehead = FilterParams.clampSigned(params.forehead)
            params.mouthSize = FilterParams.clampSigned(params.mouthSize)
            params.presetStrength = FilterParams.clampUnit(params.presetStrength)
            // A makeup index outside 0..6 is reset to 0.
            if (params.presetIndex < 0 || params.presetIndex > 6) {
                params.presetIndex = 0
            }
            return params
        }

        @JvmStatic
        fun readFloat(call: MethodCall, key: String): Float {
            // A missing key gives 0f. A value that is not a Number fails the cast when it is
            // converted, and onMethodCall turns that failure into an error reply.
            return call.argument<Number>(key)?.toFloat() ?: 0f
        }

        // Scales the RGB rows of a 4x5 colour matrix and lifts their offsets by the brightness.
        @JvmStatic
        fun applyBrightnessMatrix(matrix: FloatArray?, brightness: Float): FloatArray? {
            // Near-zero brightness returns the input unchanged, which may be null.
            if (abs(brightness) < 0.001f) {
                return matrix
            }
            // For brightness 0.5, scale is 1.25 and offset is 0.5 × 0.12 × 255 = 15.3, so an
            // identity red row 1,0,0,0,0 becomes 1.25,0,0,0,15.3. Brightness -1 gives scale 0.5
            // and offset -30.6.
            val scale = 0.5f * brightness + 1.0f
            val offset = brightness * 0.12f * 255.0f
            // The input is copied, so the caller's array is left as is. A null input starts from
            // an identity matrix, and an input shorter than 15 entries throws an index error in
            // the loop.
            val out = matrix?.copyOf() ?: floatArrayOf(
                1f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )
            for (row in 0 until 3) {
                for (col in 0 until 4) {
                    out[row * 5 + col] *= scale
                }
                // The offset column is scaled before the lift is added, and the alpha row is never
                // touched.
                val bias = row * 5 + 4
                out[bias] = out[bias] * scale + offset
            }
            return out
        }
    }
}
