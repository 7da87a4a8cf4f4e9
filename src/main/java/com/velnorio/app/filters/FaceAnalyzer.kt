/*
 * Camera frames enter through submitRgba or submitYuv on the caller's thread. That thread copies or
 * converts the frame into shared fields and queues runFaceDetection on a single helper thread. The
 * busy flag lets only one frame be in flight, so those fields are written only while no round is
 * reading them, and canProcess also spaces rounds by their measured cost. Each round builds a
 * bitmap, runs the face detector, hands faceless frames to a TrackingState when one is given, and
 * publishes smoothed contours through lastFace. shutdown stops intake and queues the closing of
 * the detectors behind any round still running.
 */
package com.velnorio.app.filters

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.mlkit_vision_common.zzms
import com.google.android.gms.internal.mlkit_vision_common.zzmu
import com.google.android.gms.tasks.Tasks

import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

/**
 * Looks for faces in camera frames on a helper thread of its own.
 *
 * With `detectFaces` on, the largest face's contours are kept in [lastFace] for the filters.
 * With a `personTracker`, frames without a face are also checked for a person.
 */
class FaceAnalyzer(
    private val detectFaces: Boolean = true,
    @JvmField val personTracker: TrackingState? = null,
) {
    // A single low-priority helper thread does all the detection work.
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "FaceAnalyzer").apply { priority = Thread.MIN_PRIORITY }
    }
    /**
     * Set by whichever caller wins compareAndSet in submitRgba or submitYuv, and cleared only when that
     * frame's round ends or its hand-off fails. While it is set, the frame fields below belong to
     * that round, and later frames are dropped rather than queued.
     */
    @JvmField val busy = AtomicBoolean(false)

    // ---- Face detector. ----

    /** Whether the last round found a face, so that a change is logged only once. */
    private var faceVisible = false

    /** The latest face, smoothed against the one before it, for the filters to draw on. */
    @Volatile
    @JvmField var lastFace: FaceInfo? = null

    /** When [lastFace] was found. */
    @Volatile
    @JvmField var lastFaceNanos = 0L

    /** When the last detection round finished. */
    @Volatile
    var lastRoundNanos = 0L
        private set

    /** The last face's width as a share of the picture's width, from 0 to 1. */
    @Volatile
    @JvmField var faceSize = 0f

    /** When a face was last found. */
    @Volatile
    var lastFaceSeenNanos = 0L
        private set

    /** Average brightness of recent RGBA frames, from 0 to 1. */
    @Volatile
    var brightness = 0.5f
        private set

    /**
     * Kept for the analyzer's whole life and closed only by finish or shutdown; runFaceDetection
     * builds it on the helper thread.
     */
    @JvmField var detector: n4.a_2? = null      // made on first use

    // ---- Timing. ----

    /** Running average of how long a round takes, in milliseconds. */
    @Volatile
    @JvmField var averageMs = 0.0

    /** How many rounds have run. */
    @Volatile
    @JvmField var frameCount = 0

    /** When the last round began. */
    @Volatile
    @JvmField var lastStartNanos = 0L

    // The frame being prepared, handed across to the helper, and reused so a new one isn't made every time.

    private var rgbaBuffer = ByteArray(0)

    /**
     * The converted YUV frame as ARGB ints, row by row at width × height; prepareScaling sizes it
     * and submitYuv fills it.
     */
    private var argbPixels = IntArray(0)
    /**
     * Tells runFaceDetection whether rgbaBuffer or argbPixels holds the current frame.
     */
    private var isRgba = false
    private var bitmap: Bitmap? = null
    /**
     * width and height are the size of the small picture that the bitmap and detector see;
     * sourceWidth, sourceHeight and rotation describe the frame as given and are passed on in
     * FaceInfo.
     */
    private var width = 0
    private var height = 0
    private var sourceWidth = 0
    private var sourceHeight = 0
    private var rotation = 0
    /**
     * Ratio of the small picture to the rotated frame; points divides by it to map detector
     * coordinates back, and prepareScaling compares it to decide whether its maps still hold.
     */
    private var scale = 1f

    // ---- The part that reads the frames. ----

    /**
     * Whether another frame could be taken just now: not closed, not busy, and at least
     * 20 ms or half of an average round since the last round began.
     */
    fun canProcess(): Boolean = !closed && !busy.get() &&
        (System.nanoTime() - lastStartNanos) / 1_000_000.0 >= maxOf(20.0, averageMs * 0.5)

    /**
     * Set by shutdown, after which canProcess refuses every further frame.
     */
    @Volatile
    private var closed = false

    /**
     * Takes a frame that is already RGBA at the analysis size width × height and records the
     * caller's scale, source size and rotation for mapping back; unlike submitYuv, it does no
     * resizing or rotating.
     */
    fun submitRgba(buf: ByteBuffer, width: Int, height: Int, sourceWidth: Int, sourceHeight: Int, rotation: Int, scale: Float) {
        // canProcess is only a cheap pre-check: two threads may both pass it, and the
        // compareAndSet is what lets just one of them through.
        if (!canProcess() || !busy.compareAndSet(false, true)) return
        // Four bytes per pixel, so 384 × 216 needs 331,776 bytes; a buffer holding fewer throws on
        // get and ends in the catch.
        val byteCount = width * height * 4
        try {
            // The array is reallocated only when the size changes, so steady frames reuse it.
            if (rgbaBuffer.size != byteCount) rgbaBuffer = ByteArray(byteCount)
            // Reading starts at position 0, wherever the caller left the buffer.
            buf.position(0)
            buf.get(rgbaBuffer, 0, byteCount)                 // the one quick copy of the frame
            this.width = width
            this.height = height
            this.scale = scale
            this.sourceWidth = sourceWidth
            this.sourceHeight = sourceHeight
            this.rotation = rotation
            // Set after all the other fields, as the marker runFaceDetection uses to pick this
            // buffer.
            isRgba = true
        } catch (t: Throwable) {
            // busy must be released on every early exit, or no later frame could ever pass.
            busy.set(false)
            Log.w("FaceAnalyzer", "copy failed: $t")
            return
        }
        // execute throws once the executor is shut down; busy is then released here, because
        // runFaceDetection will never run to clear it.
        try { executor.execute { runFaceDetection() } } catch (_: Throwable) { busy.set(false) }
    }

    /**
     * Converts a YUV 4:2:0 frame, given as separate planes with row strides, into argbPixels. The
     * result is downscaled to at most 384 on its long side and turned upright by rotation, and
     * then a round is queued. Each output pixel samples a single source pixel, with no averaging.
     */
    fun submitYuv(
        yRowStride: Int, uRowStride: Int,
        yPlane: ByteBuffer, vRowStride: Int,
        uPlane: ByteBuffer, width: Int, vPlane: ByteBuffer, height: Int,
        rotation: Int,
    ) {
        if (!canProcess() || !busy.compareAndSet(false, true)) return
        try {
            // Refreshes width, height, scale, xMap and yMap. Below, this.width and this.height are
            // the small picture's size, while the plain width and height are the source's.
            prepareScaling(width, height, rotation)
            // Read the frame's planes straight into the small, upright picture, one pixel at a time.

            val xs = xMap; val ys = yMap; val px = argbPixels
            // Write index into argbPixels, advancing row by row.
            var p = 0
            for (oy in 0 until this.height) {
                val sy = ys[oy]
                for (ox in 0 until this.width) {
                    val sx = xs[ox]
                    val ix: Int; val iy: Int
                    // xMap and yMap give coordinates in the rotated frame, and each case maps them
                    // back to the unrotated planes. For 640 × 480 at 90°, output (0, 0) reads
                    // source column 0, row 479.
                    when (rotation) {
                        90 -> { ix = sy; iy = height - 1 - sx }
                        180 -> { ix = width - 1 - sx; iy = height - 1 - sy }
                        270 -> { ix = width - 1 - sy; iy = sx }
                        else -> { ix = sx; iy = sy }            // already upright
                    }
                    // BT.601 limited-range YUV to RGB.
                    val y = (yPlane.get(iy * yRowStride + ix).toInt() and 0xFF) - 16
                    // The chroma planes are half size in both directions, hence the shift by one
                    // on row and column.
                    val u = (uPlane.get((iy shr 1) * uRowStride + (ix shr 1)).toInt() and 0xFF) - 128
                    val v = (vPlane.get((iy shr 1) * vRowStride + (ix shr 1)).toInt() and 0xFF) - 128
                    // The factors are fixed point scaled by 256, with 128 added for rounding
                    // before the shift. For Y = 235 and U = V = 128, c = 65,262 and r = 255; Y =
                    // 16 gives 0.
                    val c = 298 * y
                    val r = ((c + 409 * v + 128) shr 8).coerceIn(0, 255)
                    val g = ((c - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
                    val b = ((c + 516 * u + 128) shr 8).coerceIn(0, 255)
                    px[p++] = -0x1000000 or (r shl 16) or (g shl 8) or b     // opaque
                }
            }
            // Unlike submitRgba, this stores the frame's own size as the source size, since the scaling
            // happens here.
            this.sourceWidth = width
            this.sourceHeight = height
            this.rotation = rotation
            isRgba = false
        } catch (t: Throwable) {
            busy.set(false)
            Log.w("FaceAnalyzer", "prepare failed: $t")
            return
        }
        try { executor.execute { runFaceDetection() } } catch (_: Throwable) { busy.set(false) }
    }

    /** The source column and row for each pixel of the small picture, worked out again when the frame size changes. */
    private var xMap = IntArray(0)
    private var yMap = IntArray(0)

    /**
     * Sizes the small picture from the frame after rotation: at most 384 on the long side and at
     * least 32 on each side. The lookup maps are rebuilt only when the result differs from what is
     * held. For 1280 × 720 at 0°, scale is 0.3, the picture is 384 × 216, and xMap[383] is 1276.
     */
    fun prepareScaling(srcWidth: Int, srcHeight: Int, rotation: Int) {
        val rotatedW = if (rotation == 90 || rotation == 270) srcHeight else srcWidth
        val rotatedH = if (rotation == 90 || rotation == 270) srcWidth else srcHeight
        // Frames already within 384 keep a scale of 1, so a frame is never enlarged by scaling.
        val scale = minOf(1f, 384f / maxOf(rotatedW, rotatedH))
        // The floor of 32 can exceed a tiny frame; the clamps in the maps then repeat its edge
        // pixels, so for a 20-wide frame, columns 19 to 31 all read column 19.
        val w = maxOf(32, (rotatedW * scale).roundToInt())
        val h = maxOf(32, (rotatedH * scale).roundToInt())
        // Nothing is reallocated when size and scale are unchanged, which is the usual case for a
        // running camera.
        if (w == width && h == height && argbPixels.size == w * h
            && xMap.size == w && yMap.size == h && scale == this.scale) return
        width = w
        height = h
        this.scale = scale
        argbPixels = IntArray(w * h)
        val xs = IntArray(w)
        for (ox in 0 until w) xs[ox] = minOf(rotatedW - 1, (ox / scale).toInt())
        xMap = xs
        val ys = IntArray(h)
        for (oy in 0 until h) ys[oy] = minOf(rotatedH - 1, (oy / scale).toInt())
        yMap = ys
    }

    // ---- The part that looks. ----

    // Counting rounds, so their rate can be logged.

    private var windowStartNanos = 0L
    private var windowCount = 0

    /**
     * Runs one round on the helper thread for the frame left by submitRgba or submitYuv. It fills a
     * bitmap, runs the face detector and, when set up, the person check, then builds and smooths
     * FaceInfo and updates the timing. Any failure ends the round quietly, and busy is cleared in
     * finally so the next frame can enter.
     */
    fun runFaceDetection() {
        try {
            // canProcess reads this to space rounds apart; t0 below is taken separately to measure
            // the cost.
            lastStartNanos = System.nanoTime()
            val t0 = System.nanoTime()
            // The bitmap from the last round is reused while its size still fits.
            var bmp = bitmap
            // The old bitmap is recycled before a new one of the new size replaces it.
            if (bmp == null || bmp.width != width || bmp.height != height) {
                bmp?.recycle()
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap = it }
            }
            if (isRgba) {
                // rgbaBuffer is exactly width × height × 4 bytes, which is the size this bitmap's
                // pixels need.
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgbaBuffer))
                // The luma of every seventh pixel gives the frame's brightness cheaply.
                var lit = 0L; var taken = 0L
                var offset = 0
                // A step of 28 bytes is seven RGBA pixels. The weights 77, 150 and 29 sum to 256,
                // so a white pixel adds 65,280.
                while (offset + 2 < rgbaBuffer.size) {
                    lit += (rgbaBuffer[offset].toInt() and 0xff) * 77 +
                        (rgbaBuffer[offset + 1].toInt() and 0xff) * 150 +
                        (rgbaBuffer[offset + 2].toInt() and 0xff) * 29
                    taken++
                    offset += 28
                }
                // lit / taken / 256 / 255 gives a value from 0 to 1, which is blended in at one
                // fifth; from 0.5, an all-white frame moves brightness to 0.6.
                if (taken > 0) brightness = (lit / taken / 256f / 255f - brightness) * 0.2f + brightness
            } else {
                // YUV frames leave brightness unchanged.
                bmp.setPixels(argbPixels, 0, width, 0, 0, width, height)
            }
            val elapsed = SystemClock.elapsedRealtime()
            val faceInput = j4.a_2(bmp)
            zzmu.zza(zzms.zzb("vision-common"), -1, 1, elapsed, bmp.height, bmp.width, bmp.allocationByteCount, 0)
            // Taken before detection, so lastFaceNanos marks when the picture was ready rather
            // than when the answer came.
            val inputNanos = System.nanoTime()

            // The detector is made on first use; the face size and mode depend on detectFaces.
            var detector = detector
            // Kept in the field so later rounds reuse it; it is built here on the helper thread,
            // where finish also closes it.
            if (detector == null) {
                val options = l4.d_2(if (detectFaces) 0.12f else 0.08f, if (detectFaces) 2 else 1)
                Preconditions.checkNotNull(options, "You must provide a valid FaceDetectorOptions.")
                val factory = h4.g.c().a(n4.d_2::class.java) as n4.d_2
                Preconditions.checkNotNull(options, "You must provide a valid FaceDetectorOptions.")
                detector = n4.a_2(factory.a.get(options) as n4.g, factory.b, options)
                this.detector = detector
            }
            // Tasks.await blocks the helper thread, and past 2 seconds it throws a
            // TimeoutException, which ends the round through the outer catch.
            val faces = Tasks.await(detector.b(faceInput), 2L, TimeUnit.SECONDS)
            // Only the largest face is kept.
            val face = faces.maxByOrNull { it.a.width() * it.a.height() }
            // Logged only when a face appears or is lost.
            if ((face != null) != faceVisible) {
                faceVisible = face != null
                Log.i("FaceAnalyzer", if (faceVisible) "face found" else "face lost (the last one is kept for a while)")
            }
            // Recorded for every finished detection, with or without a face;
            // FaceWatchProcessor.stats reads it together with lastFaceSeenNanos.
            lastRoundNanos = System.nanoTime()
            if (face != null) lastFaceSeenNanos = lastRoundNanos
            // The face's width as a share of the picture's, which the GPU path turns into its fade.
            if (face != null) faceSize = face.a.width().toFloat() / bmp.width
            // Straight after the face detector, while the picture is still in hand, so
            // one picture answers both.
            personTracker?.let { state ->
                val foundFace = face != null
                // One timestamp for this check, used both by the history and by the five-second
                // log throttle.
                val nanos = System.nanoTime()
                if (foundFace) {
                    // A face is in view again, so the person watch's reference is laid aside.
                    state.changeDetector.referenceTime = nanos
                    state.changeDetector.reference = null
                } else {
                    try {
                        // The segmenter is made on first use.
                        var segmenter = state.tracker
                        // Stored in the shared state, so it lasts across rounds and is closed with
                        // the analyzer in finish or shutdown.
                        if (segmenter == null) {
                            val options = T.c_2()
                            options.a = 1
                            options.a = 2
                            segmenter = H.k_2.q(s4.a_2(options))
                            state.tracker = segmenter
                        }
                        val elapsedForPerson = SystemClock.elapsedRealtime()
                        val input = j4.a_2(bmp)
                        zzmu.zza(zzms.zzb("vision-common"), -1, 1, elapsedForPerson, bmp.height, bmp.width,
                            bmp.allocationByteCount, 0)
                        // A failure or 3-second timeout here is caught just below, so the rest of
                        // this round still runs.
                        val mask = Tasks.await(segmenter.b(input), 3L, TimeUnit.SECONDS)
                        // The result's grid size; the score and pixel arrays follow it and are
                        // reallocated only when it changes.
                        val grid = mask.b * mask.c
                        if (state.scores.size != grid) {
                            state.scores = FloatArray(grid)
                            state.pixels = IntArray(grid)
                        }
                        // Rewound first, so the float view starts at the beginning whatever
                        // position an earlier read left.
                        mask.a.rewind()
                        mask.a.asFloatBuffer().get(state.scores)
                        // When the grid differs from the bitmap's size, a scaled copy supplies one
                        // pixel per score, for example a 288 × 384 picture against a 256 × 256
                        // grid. Only that copy is recycled, never the round's own bitmap.
                        val matching = bmp.width == mask.b && bmp.height == mask.c
                        val fitted = if (matching) bmp
                            else Bitmap.createScaledBitmap(bmp, mask.b, mask.c, true)
                        fitted.getPixels(state.pixels, 0, mask.b, 0, 0, mask.b, mask.c)
                        if (!matching) fitted.recycle()
                        val found = state.changeDetector.update(
                            state.pixels, state.scores, mask.b, mask.c, nanos,
                        )
                        // state.lastPersonNanos moves only when update returns true, and stats compares
                        // it with lastFaceSeenNanos.
                        if (found) state.lastPersonNanos = System.nanoTime()
                        // Logs at most once every five seconds while no face is found.
                        if (nanos - state.lastLogNanos >= 5_000_000_000L) {
                            state.lastLogNanos = nanos
                            Log.i("PersonLook", "no face: person %.0f%% of the picture, moved %.1f%% -> %s".format(
                                state.changeDetector.coverage * 100,
                                state.changeDetector.changeRatio * 100,
                                if (found) "present" else "nobody"
                            ))
                        }
                    } catch (t: Throwable) {
                        // Only the first failure is logged.
                        if (!state.failureLogged) Log.w("PersonLook", "person check failed: $t")
                        // Set after any failure, so the check above keeps later failures quiet.
                        state.failureLogged = true
                    }
                }
            }
            // Contours are only worked out when the faces are used for the filters.
            if (face != null && detectFaces) {
                // Contour types by number; the face is only used when the first one is there.
                val faceOutline = points(face, 1)
                // No FaceInfo is made without contour 1, so lastFace keeps the previous face.
                if (faceOutline != null) {
                    // Contours 8 and 11 go in both on their own and, joined, as the last argument.
                    var info = FaceInfo(
                        sourceWidth, sourceHeight, rotation,
                        faceOutline,
                        points(face, 6),
                        points(face, 7),
                        points(face, 8),
                        points(face, 9),
                        points(face, 10),
                        points(face, 11),
                        merge(points(face, 2), points(face, 3)),
                        merge(points(face, 4), points(face, 5)),
                        merge(points(face, 8), points(face, 11)),
                    )
                    info.noseBottom = points(face, 13)
                    info.noseBridge = points(face, 12)
                    info.cheeks = merge(points(face, 14), points(face, 15))
                    // Smoothed against the previous face when it came from a frame of the same shape.
                    val prev = lastFace
                    // When prev.fitsFrame refuses, the new face is published as it is, so points
                    // from differently shaped frames are never blended.
                    if (prev != null && prev.fitsFrame(info.srcWidth, info.srcHeight, info.rotation)) {
                        info = FaceInfo(info.srcWidth, info.srcHeight, info.rotation,
                            smoothArray(prev.faceOutline, info.faceOutline) ?: info.faceOutline,
                            smoothArray(prev.leftEye, info.leftEye),
                            smoothArray(prev.rightEye, info.rightEye),
                            smoothArray(prev.upperLipTop, info.upperLipTop),
                            smoothArray(prev.upperLipBottom, info.upperLipBottom),
                            smoothArray(prev.lowerLipTop, info.lowerLipTop),
                            smoothArray(prev.lowerLipBottom, info.lowerLipBottom),
                            smoothArray(prev.leftBrow, info.leftBrow),
                            smoothArray(prev.rightBrow, info.rightBrow),
                            smoothArray(prev.lipOutline, info.lipOutline),
                        ).also {
                            it.noseBottom = smoothArray(prev.noseBottom, info.noseBottom)
                            it.noseBridge = smoothArray(prev.noseBridge, info.noseBridge)
                            it.cheeks = smoothArray(prev.cheeks, info.cheeks)
                        }
                    }
                    // Published in one write of the volatile field, so a reader sees either the
                    // whole old FaceInfo or the whole new one.
                    lastFace = info
                    lastFaceNanos = inputNanos
                }
            }
            // Measured from t0, so the cost covers filling the bitmap, both detectors and the
            // smoothing.
            val ms = (System.nanoTime() - t0) / 1_000_000.0
            // An exponential average that weights the newest round by one fifth: 40 ms followed by
            // a 90 ms round gives 50 ms, which canProcess halves into a 25 ms gap.
            averageMs = if (frameCount == 0) ms else averageMs * 0.8 + ms * 0.2
            frameCount++
            if (detectFaces) {
                // A window opens at the first round after the last report.
                if (windowStartNanos == 0L) windowStartNanos = t0
                windowCount++
                val window = (System.nanoTime() - windowStartNanos) / 1_000_000_000.0
                if (window >= 5.0) {
                    Log.d("FaceAnalyzer", "face finder: %.1f per second, %.0f ms each"
                        .format(windowCount / window, averageMs))
                    windowStartNanos = 0L
                    windowCount = 0
                }
            }
        } catch (_: Throwable) {
            // A failed round is skipped; the next frame tries again.
        } finally {
            // Runs even when a detector throws or times out; without it, the analyzer would refuse
            // every later frame.
            busy.set(false)
        }
    }

    /** The contour's points as one list of x, y pairs, scaled from the small picture back to the frame's own size. */
    fun points(face: l4.a_2, type: Int): FloatArray? {
        val points = face.j.get(type)?.b ?: return null
        if (points.isEmpty()) return null
        val out = FloatArray(points.size * 2)
        for (i in points.indices) {
            out[i * 2] = points[i].x / scale
            out[i * 2 + 1] = points[i].y / scale
        }
        return out
    }

    /** Closes the detectors on the helper thread, then stops it. */
    fun shutdown() {
        // From here on canProcess is false, so no new round is queued after finish.
        closed = true
        // finish is queued behind any round already running, so the detectors close only after
        // that round is done.
        try { executor.execute { finish() } } catch (_: Throwable) {
            // The helper is gone already, so the detectors are closed here instead.
            try { detector?.close() } catch (_: Throwable) {}
            personTracker?.let { state -> try { state.tracker?.close() } catch (_: Throwable) {} ; state.tracker = null }
        }
        // The helper finishes the work it has before it stops.
        try { executor.shutdown() } catch (_: Throwable) {}
        lastFace = null
    }

    /**
     * Runs as the helper thread's last queued task.
     */
    private fun finish() {
        try { detector?.close() } catch (_: Throwable) {}
        detector = null
        // A round that was running when shutdown cleared lastFace may have published a face since.
        lastFace = null
        // The person watch's segmenter is closed here too.
        personTracker?.let { state -> state.tracker?.close(); state.tracker = null }
        try { executor.shutdown() } catch (_: Throwable) {}
    }

    companion object {
        /** Joins two contours, as used to turn a brow's top and bottom edges into one line. */
        fun merge(a: FloatArray?, b: FloatArray?): FloatArray? {
            // Returns null when either side is missing; otherwise a's values come first, then b's,
            // so 10 and 6 floats give 16.
            a ?: return null
            b ?: return null
            val out = Arrays.copyOf(a, a.size + b.size)
            System.arraycopy(b, 0, out, a.size, b.size)
            return out
        }

        /** Moves each point nine tenths of the way from its previous place to the new one; the new points as they are when the sizes differ. */
        fun smoothArray(previous: FloatArray?, current: FloatArray?): FloatArray? {
            // A coordinate at 100 and then 110 comes out at 109; the result is a new array, and
            // neither input is changed.
            if (current == null || previous == null || previous.size != current.size) return current
            return FloatArray(current.size) { i -> (current[i] - previous[i]) * 0.9f + previous[i] }
        }

    }
}
