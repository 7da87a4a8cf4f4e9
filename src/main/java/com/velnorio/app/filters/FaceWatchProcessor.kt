/*
 * Sits in a local video track's frame chain and passes every frame on unchanged. About once a
 * second, it hands a shrunken I420 copy to a FaceAnalyzer that looks for a face and, failing that,
 * a person. attach and detach create and tear down the analyzer and its TrackingState together,
 * and stats reads their timestamps and person figures.
 */
package com.velnorio.app.filters

import android.util.Log

import com.cloudwebrtc.webrtc.video.LocalVideoTrack

import java.lang.ref.WeakReference

import org.webrtc.VideoFrame

/**
 * Feeds the camera track's own frames to a FaceAnalyzer, so it can be told whether a
 * person is in view.
 */
class FaceWatchProcessor : LocalVideoTrack.ExternalVideoFrameProcessing {

    /**
     * Null until attach and again after detach; onFrame and stats copy it into a local first, so a
     * concurrent detach cannot null it midway.
     */
    @Volatile
    var analyzer: FaceAnalyzer? = null
        private set

    /** The person watcher's memory, kept here so the track and the analyzer find the same one. */
    @Volatile
    var personTracker: TrackingState? = null
        private set

    /**
     * Weak, so this processor does not keep a released track alive.
     */
    var trackRef: WeakReference<LocalVideoTrack> = WeakReference(null)

    @Synchronized
    fun attach(track: LocalVideoTrack) {
        // Only the first attach after a detach builds a new analyzer; later calls just move the
        // processor to another track.
        if (analyzer == null) {
            personTracker = TrackingState()
            // Faces are only looked for here; their contours are not worked out for the filters.
            analyzer = FaceAnalyzer(detectFaces = false, personTracker = personTracker)
            startNanos = System.nanoTime()
            lastFrameNanos = 0
        }
        val current = trackRef.get()
        // Attaching to the same track again changes nothing, so the processor is never added
        // twice.
        if (current === track) return
        if (current != null) {
            try { current.removeProcessor(this) } catch (_: Throwable) {}
        }
        track.addProcessor(this)
        trackRef = WeakReference(track)
    }

    /** What the face checker has seen lately. */
    fun stats(): Map<String, Any?> {
        val analyzer = analyzer
        val personTracker = personTracker
        val now = System.nanoTime()
        val faceSeenNanos = analyzer?.lastFaceSeenNanos ?: 0L
        val personSeenNanos = personTracker?.lastPersonNanos ?: 0L
        // The newer of the face time and the person time counts as seen; 0 means neither has
        // happened.
        val seen = maxOf(faceSeenNanos, personSeenNanos)
        // sinceFaceMs counts from attach when nothing has been seen. by is none after 4,000 ms
        // with neither, and otherwise names the newer source, with ties going to face: a face 1 s
        // ago and a person 3 s ago give face.
        return mapOf(
            "rounds" to (analyzer?.frameCount ?: 0),
            "sinceFaceMs" to elapsedMs(now, if (seen == 0L) startNanos else seen),
            "sinceFrameMs" to elapsedMs(now, lastFrameNanos),
            "sinceRoundMs" to elapsedMs(now, analyzer?.lastRoundNanos ?: 0L),
            "by" to if (seen == 0L || elapsedMs(now, seen) > 4000) "none"
                else if (faceSeenNanos >= personSeenNanos) "face" else "person",
            "share" to (personTracker?.changeDetector?.coverage ?: 0f).toDouble(),
            "moving" to (personTracker?.changeDetector?.changeRatio ?: 0f).toDouble(),
        )
    }

    @Synchronized
    fun detach() {
        try { trackRef.get()?.removeProcessor(this) } catch (_: Throwable) {}
        trackRef = WeakReference(null)
        // The analyzer closes its detectors on its own thread; both references are dropped so the
        // next attach starts afresh.
        analyzer?.shutdown()
        analyzer = null
        personTracker = null
    }

    // ---- The looking, itself. ----

    @Volatile
    private var lastFrameNanos = 0L
    @Volatile
    private var startNanos = 0L

    /** When a frame was last handed to the analyzer; frames are handed over about once a second. */
    private var lastCheckNanos = 0L

    /**
     * Called for each frame of the track, and always returns the frame it was given, so the
     * picture sent on is never altered.
     */
    override fun onFrame(frame: VideoFrame): VideoFrame {
        val now = System.nanoTime()
        lastFrameNanos = now
        val analyzer = analyzer
        // Frames within a second of the last hand-off, or arriving while the analyzer is busy,
        // pass straight through.
        if (analyzer != null && now - lastCheckNanos >= 1_000_000_000L && analyzer.canProcess()) {
            lastCheckNanos = now
            try {
                val buffer = frame.buffer
                val width = buffer.width
                val height = buffer.height
                // One small, even-sized copy of the frame is cheaper to convert and read.
                val scale = minOf(1f, 384f / maxOf(width, height))
                val scaled = buffer.cropAndScale(
                    0, 0, width, height,
                    maxOf(32, (width * scale).toInt() and 1.inv()),
                    maxOf(32, (height * scale).toInt() and 1.inv()),
                )
                try {
                    // The scaled buffer and its I420 form are each released in a finally block,
                    // even when submitYuv throws.
                    val i420 = scaled.toI420()
                    if (i420 != null) {
                        try {
                            // submitYuv converts the pixels into its own array before returning,
                            // so the planes can be released right after.
                            analyzer.submitYuv(
                                i420.strideY, i420.strideU, i420.dataY, i420.strideV,
                                i420.dataU, i420.width, i420.dataV, i420.height, frame.rotation,
                            )
                        } finally {
                            i420.release()
                        }
                    }
                } finally {
                    scaled.release()
                }
            } catch (t: Throwable) {
                Log.w("FaceWatch", "face check failed: $t")
            }
        }
        return frame
    }

    companion object {
        /** The time since `then`, in milliseconds, or -1 if there was none. */
        fun elapsedMs(now: Long, then: Long): Long =
            if (then == 0L) -1L else (now - then) / 1_000_000

    }
}
