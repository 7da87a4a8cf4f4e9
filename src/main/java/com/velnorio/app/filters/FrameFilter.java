/*
 * Filters each local camera frame before it is sent, in one of two ways. Texture frames are drawn
 * through OpenGL in processGpuFrame; other frames, and all frames once cpuFallback is set, are
 * converted to I420 and passed to BeautyProcessor.processFrame. Every three seconds onFrame reads
 * the pressure level, checks how slow face finding is, and eases lowered tiers back up. applyTier
 * combines the user, face, speed and pressure caps into `tier` and derives activeConfig from
 * config for the CPU path. Fields are shared between the capture thread and setters, and applyTier
 * runs under the object's lock.
 */
package com.velnorio.app.filters;

import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

import util.PathBuilder;

/**
 * Frame filter for the local camera track. Texture frames are filtered on the
 * GPU when an OpenGL context is current on the capture thread; otherwise the
 * frame goes through I420 on the CPU. The filter steps down to cheaper tiers
 * when frames get too slow or the phone reports pressure, and retries the
 * higher tiers later.
 */
public final class FrameFilter implements LocalVideoTrack.ExternalVideoFrameProcessing {

    /**
     * Tiers run from full filter (4) down to off (1); step-downs move baseTier 4→3→2→1 and retries
     * move it back up in the same order.
     */
    static final int TIER_FILTER = 4;
    static final int TIER_BEAUTY = 3;
    static final int TIER_COLOR = 2;
    static final int TIER_OFF = 1;

    /** The setPolicy word of a tier, upper case. */
    public static String tierName(int tier) {
        return tier == TIER_OFF ? "OFF" : tier == TIER_COLOR ? "COLOR" : tier == TIER_BEAUTY ? "FULL" : "FILTER";
    }

    // `config` is the last one set, `activeConfig` is filled in by applyTier
    // to what may currently run.
    public volatile FilterConfig config;
    /**
     * A null activeConfig makes the CPU path hand frames back unfiltered.
     */
    public volatile FilterConfig activeConfig;

    static final String TAG = "FrameFilter";

    // Settings for the GPU path.
    public volatile FilterParams settings;

    /**
     * Built lazily under this object's lock in analyzeFaces and processGpuFrame, and dropped by
     * resetFaceTracker.
     */
    public volatile FaceAnalyzer faceTracker;

    /**
     * Tied to the EGL context stored in eglContext; set to null when that context changes or a
     * frame fails, and built again on the next texture frame.
     */
    public GlFrameRenderer gpuFilter;

    /**
     * The starting point in applyTier, first limited by userTier.
     */
    public volatile int deviceCap = TIER_OFF;
    /**
     * Raised one step per retry in onFrame and reset to TIER_FILTER by setConfig.
     */
    public volatile int baseTier = TIER_FILTER;    // lowered when frames are too slow
    // Cap from the phone's pressure level. TIER_FILTER = no cap.
    public volatile int pressureCap = TIER_FILTER;
    /**
     * Besides capping the tier, TIER_OFF here makes onFrame skip the GPU path entirely.
     */
    public volatile int userTier = TIER_FILTER;
    /**
     * Ranges 0..2 and only matters at TIER_FILTER: 1 zeroes the shape factor epsilon, 2 also
     * zeroes faceSlim.
     */
    public volatile int shedLevel = 0;
    /**
     * Written only by applyTier; recordFrameTime and the pressure check read it to choose their
     * step down.
     */
    public volatile int tier = TIER_OFF;
    /**
     * Set to the reason of the latest step down, with slowCount counting every step down.
     */
    public volatile String slowReason = "";
    public volatile int slowCount = 0;
    /**
     * A level of 2 or more caps the filter at TIER_COLOR.
     */
    public volatile int pressureLevel = 0;        // last level read from pressureSource
    // Kill switch: if the GPU filter cannot run (no OpenGL context on the
    // capture thread, or it keeps failing), frames use the CPU path.
    public boolean cpuFallback = false;
    /**
     * Consecutive failed GPU frames; a successful frame resets it, and three in a row set
     * cpuFallback.
     */
    public int gpuFailures = 0;
    // True while frames go through the GPU path.
    public volatile boolean gpuActive = false;
    // GPU time per frame (moving average, ms).
    public volatile double lastGpuFrameMs = 0;

    /**
     * Polled at most once every three seconds; a throwing provider reads as level 0.
     */
    public IntProvider pressureSource = new DefaultPressureProvider();
    /**
     * Starts at 0, so the very first frame runs the periodic check.
     */
    public long lastPressureCheckNs = 0;
    public volatile long tierRetryNs = 0;         // 0 = nothing to retry
    /**
     * Doubled by each scheduleTierRetry, up to ten minutes.
     */
    public long retryBackoffNs = 60_000_000_000L; // starts at a minute
    /**
     * Counts pressure checks in a row that would allow a higher cap than the current one.
     */
    public int calmChecks = 0;

    // Held around the native frame processing.
    public final FrameLock frameLock = new FrameLock();
    /**
     * The context current when gpuFilter was built, compared against the current context on every
     * texture frame.
     */
    public EGLContext eglContext;
    /**
     * Its parity decides which CPU-path frames are submitted for face finding.
     */
    public long faceFrameCount = 0;

    /**
     * The last time a frame wanted face data; the tracker is shut down once this is more than 5 s
     * old.
     */
    public long lastFaceNs = 0;
    public float faceBlend = 0f;     // 0..1, eased in and out instead of popping

    // Running times in milliseconds.
    public double avgFrameMs = 0;
    /**
     * Per-stage times of the CPU path, each kept with smooth.
     */
    public volatile double avgConvertMs, avgCopyMs, avgProcessMs, avgAllocMs;
    /**
     * Frames timed since the last applyTier; recordFrameTime acts only after 90 of them.
     */
    public int analysisCount = 0;
    // Frames processed so far.
    public volatile long processedCount = 0;

    public WeakReference<LocalVideoTrack> trackRef = new WeakReference<>(null);

    /**
     * Exponential moving average with weight 0.1 on the new sample, seeded by the first sample
     * when avg is 0; for example avg 20 and ms 30 give 18 + 3 = 21.
     */
    public static double smooth(double avg, double ms) {
        return avg == 0 ? ms : avg * 0.9 + ms * 0.1;
    }

    // Hands every second frame's I420 planes to the face tracker and returns
    // the freshest face data together with the current fade.
    public final FaceResult analyzeFaces(VideoFrame.I420Buffer i420, int w, int h,
                                         int rotation, long startNs) {
        // Double-checked creation: the lock is taken only when no tracker exists, and the field is
        // read again inside it.
        FaceAnalyzer tracker = faceTracker;
        if (tracker == null) {
            synchronized (this) { tracker = faceTracker; if (tracker == null) { tracker = new FaceAnalyzer(); faceTracker = tracker; } }
        }
        // Post-increment, so counts 0, 2, 4 submit and odd counts skip, halving the tracker's
        // load.
        if ((faceFrameCount++ % 2) == 0) {
            tracker.submitYuv(i420.getStrideY(), i420.getStrideU(), i420.getDataY(),
                    i420.getStrideV(), i420.getDataU(), w, i420.getDataV(), h, rotation);
        }
        // Java evaluates arguments left to right, so pickFaceData updates faceBlend before
        // faceBlend is read for the result.
        return new FaceResult(pickFaceData(tracker, startNs), faceBlend, rotation);
    }

    // Processes a texture frame on the GPU; returns null when the CPU path
    // or pass-through should take over. Face effects use face data from
    // earlier frames.
    public final VideoFrame processGpuFrame(VideoFrame frame,
                                            VideoFrame.TextureBuffer tb,
                                            FilterParams params, long startNs) {
        // A new capture context: the GPU filter starts over.
        if (gpuFilter != null && !EGL14.eglGetCurrentContext().equals(eglContext)) {
            // The old renderer's textures and programs belong to the previous context, so a new
            // renderer is built below.
            Log.i(TAG, "new capture context - GPU filter starts over");
            gpuFilter = null;
        }

        // No OpenGL context on the capture thread: switch to the CPU path.
        if (gpuFilter == null) {
            if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) {
                Log.w(TAG, "no OpenGL context on the capture thread - using the CPU path");
                // While set, onFrame skips the GPU branch, and this frame continues on the CPU
                // path in the same call.
                cpuFallback = true;
                return null;
            }
            gpuFilter = new GlFrameRenderer();
            // Stored for the context comparison at the top of this method.
            eglContext = EGL14.eglGetCurrentContext();
            Log.i(TAG, "GPU filter started (" + tb.getType() + " texture "
                    + tb.getWidth() + "x" + tb.getHeight()
                    + ", rotation " + frame.getRotation() + ")");
        }

        // Face data is only needed for beauty strengths or effects; the
        // tracker is built lazily.
        boolean needFace = params.maxStrength() >= 0.001f || params.hasEffects();
        // Gates the read-back of the downscaled copy for the tracker further down.
        boolean canTrackFace = false;
        FaceAnalyzer tracker = null;
        FaceInfo faceData = null;
        // After an external draw (pendingReset true), face lookup is skipped for the next frame
        // while BeautyProcessor is enabled.
        if (needFace && !(BeautyProcessor.enabled && BeautyProcessor.pendingReset)) {
            lastFaceNs = startNs;
            tracker = faceTracker;
            if (tracker == null) {
                synchronized (this) { tracker = faceTracker; if (tracker == null) { tracker = new FaceAnalyzer(); faceTracker = tracker; } }
            }
            canTrackFace = tracker.canProcess();
            // pickFaceData also moves faceBlend, so the blend read below already includes this
            // frame's step.
            faceData = pickFaceData(tracker, startNs);
        } else if (faceTracker != null && startNs - lastFaceNs > 5_000_000_000L) {
            // No face work wanted for over 5 s: the tracker is shut down and its fade cleared.
            resetFaceTracker();
        }

        // Local copy, because gpuFilter may be set to null after the try block while gf is still
        // used for cleanup decisions.
        GlFrameRenderer gf = gpuFilter;
        float blend = faceBlend;
        // Start of the timing that feeds gf.averageFrameMs.
        long renderStart = System.nanoTime();
        int rotation = frame.getRotation();
        int width = tb.getWidth();
        int height = tb.getHeight();

        // Save the capture thread's GL state; it is put back afterwards.
        int[] savedFramebuffer = new int[1];
        int[] savedProgram = new int[1];
        int[] savedArrayBuffer = new int[1];
        int[] savedTexture = new int[1];
        int[] savedActiveTexture = new int[1];
        int[] savedViewport = new int[4];
        // The capture thread's own renderer relies on these bindings, so they are saved here and
        // restored in the finally block even when rendering throws.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, savedProgram, 0);
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, savedArrayBuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, savedActiveTexture, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, savedTexture, 0);
        // Units 1 to 6 are saved separately; the restore loop rebinds the same six units.
        int[] savedUnitTextures = new int[6];
        for (int unit = 1; unit <= 6; unit++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, savedUnitTextures, unit - 1);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Blending, depth and scissor are switched off so the full-frame quads overwrite every
        // target pixel; each is enabled again afterwards only if it was on before.
        boolean blendOn = GLES20.glIsEnabled(GLES20.GL_BLEND);
        boolean depthOn = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
        boolean scissorOn = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        VideoFrame result = null;
        OutputTexture target = null;
        try {
            // Initialised on first use in the current context, because the renderer is created
            // without touching GL state.
            if (!gf.initialized) {
                gf.setup();
            }
            // OES textures need a samplerExternalOES shader; one copy program per texture type is
            // built once and cached on gf.
            boolean oes = tb.getType() == VideoFrame.TextureBuffer.Type.OES;
            ShaderProgram copyProgram = oes ? gf.oesProgram : gf.rgbProgram;
            if (copyProgram == null) {
                copyProgram = GlFrameRenderer.createProgram(oes
                        ? "#extension GL_OES_EGL_image_external : require\n#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nvarying vec2 vUv;\nuniform samplerExternalOES uTex;\nuniform mat4 uTexMatrix;\nvoid main() { gl_FragColor = texture2D(uTex, (uTexMatrix * vec4(vUv, 0.0, 1.0)).xy); }\n"
                        : "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nvarying vec2 vUv;\nuniform sampler2D uTex;\nuniform mat4 uTexMatrix;\nvoid main() { gl_FragColor = texture2D(uTex, (uTexMatrix * vec4(vUv, 0.0, 1.0)).xy); }\n");
                if (oes) {
                    gf.oesProgram = copyProgram;
                } else {
                    gf.rgbProgram = copyProgram;
                }
            }
            // Example: 1280x720 at rotation 90 gives an upright 720x1280, scale 384/1280 = 0.3,
            // and a copy of 216x384; scale never exceeds 1, and each side is at least 32.
            boolean sideways = rotation == 90 || rotation == 270;
            int uprightWidth = sideways ? height : width;
            int uprightHeight = sideways ? width : height;
            // The copy for the face tracker is at most 384 px on its long side.
            float scale = Math.min(1.0f, 384.0f / Math.max(uprightWidth, uprightHeight));
            float uprightW = uprightWidth;
            int scaledWidth = Math.max(32, Math.round(uprightW * scale));
            float uprightH = uprightHeight;
            int scaledHeight = Math.max(32, Math.round(scale * uprightH));

            // Free retired output textures once nothing uses them any more.
            for (int idx = gf.retiredOutputs.size() - 1; idx >= 0; idx--) {
                if (!gf.retiredOutputs.get(idx).inUse.get()) {
                    int[] ids = new int[]{gf.retiredOutputs.remove(idx).textureId};
                    GLES20.glDeleteTextures(1, ids, 0);
                }
            }
            // Resizes when the frame size or scaled size changes, or when the full texture has not
            // been created yet (id 0).
            if (width != gf.width || height != gf.height || scaledWidth != gf.scaledWidth
                    || scaledHeight != gf.scaledHeight || gf.fullTexture == 0) {
                gf.resize(width, height, scaledWidth, scaledHeight);
            }
            // compareAndSet claims an output atomically, so a texture still held by an earlier
            // frame is not drawn over.
            for (OutputTexture candidate : gf.outputs) {
                if (candidate.inUse.compareAndSet(false, true)) {
                    target = candidate;
                    break;
                }
            }

            // No free output texture: nothing is drawn for this frame.
            if (target != null) {
                // Copy the camera texture into the full-size texture.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, gf.framebuffer);
                // First pass: the camera texture is drawn into fullTexture through the buffer's
                // transform, converted to a 16-float GL matrix.
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, gf.fullTexture, 0);
                GLES20.glViewport(0, 0, gf.width, gf.height);
                gf.use(copyProgram);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(tb.getType().getGlTarget(), tb.getTextureId());
                GLES20.glUniform1i(copyProgram.textureLocation, 0);
                System.arraycopy(RendererCommon.convertMatrixFromAndroidGraphicsMatrix(tb.getTransformMatrix()),
                        0, gf.texMatrix, 0, 16);
                GLES20.glUniformMatrix4fv(copyProgram.matrixLocation, 1, false, gf.texMatrix, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                // The face read-back needs both a tracker able to take work and something that
                // uses face data.
                if (canTrackFace && (params.maxStrength() >= 0.001f || params.hasEffects())) {
                    // An upright, downscaled copy is read back for the face tracker.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, gf.framebuffer);
                    // Second pass: fullTexture is drawn into the smaller scaledTexture in upright
                    // orientation.
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                            GLES20.GL_TEXTURE_2D, gf.scaledTexture, 0);
                    GLES20.glViewport(0, 0, gf.scaledWidth, gf.scaledHeight);
                    gf.use(gf.scaleProgram);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, gf.fullTexture);
                    GLES20.glUniform1i(gf.scaleProgram.textureLocation, 0);
                    GLES20.glUniform2f(gf.scaleProgram.sizeLocation, gf.width, gf.height);
                    // The unscaled upright size, which the shader is given alongside the full
                    // texture size.
                    GLES20.glUniform2f(gf.scaleProgram.scaledSizeLocation, uprightW, uprightH);
                    int srcWidth = gf.width;
                    int srcHeight = gf.height;
                    // Per-rotation 2x2 matrix and offset for the scale pass.
                    int[] rot;
                    // Each array lists two rows (a, b, offset) of a pixel mapping; rotation 0 is
                    // the identity with no offset.
                    if (rotation == 90) {
                        rot = new int[]{0, 1, 0, -1, 0, srcHeight - 1};
                    } else if (rotation == 180) {
                        rot = new int[]{-1, 0, srcWidth - 1, 0, -1, srcHeight - 1};
                    } else if (rotation == 270) {
                        rot = new int[]{0, -1, srcWidth - 1, 1, 0, 0};
                    } else {
                        rot = new int[]{1, 0, 0, 0, 1, 0};
                    }
                    // The 2x2 part goes in column order (rot[0], rot[3], then rot[1], rot[4])
                    // because transpose is false; the offsets go separately.
                    GLES20.glUniformMatrix2fv(gf.scaleProgram.rotationLocation, 1, false,
                            new float[]{rot[0], rot[3], rot[1], rot[4]}, 0);
                    GLES20.glUniform2f(gf.scaleProgram.offsetLocation, rot[2], rot[5]);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    ((Buffer) gf.pixels).clear();
                    // RGBA at 4 bytes per pixel, so a 216x384 copy reads 331,776 bytes into
                    // gf.pixels.
                    GLES20.glReadPixels(0, 0, gf.scaledWidth, gf.scaledHeight,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, gf.pixels);
                    if (tracker != null) {
                        ByteBuffer pixels = gf.pixels;
                        int readWidth = gf.scaledWidth;
                        // The last argument is the scaled-to-upright ratio, for example 216 / 720
                        // = 0.3.
                        tracker.submitRgba(pixels, readWidth, gf.scaledHeight, gf.width, gf.height,
                                rotation, readWidth / uprightW);
                    }
                }

                // Smoothed 0..1 fade derived from the tracker's face size.
                float previousFade = gf.faceFade;
                // Face size 0.22 or more gives 0 and 0.05 or less gives 1; for example 0.135 gives
                // 0.085 / 0.17 = 0.5. Without a tracker the target stays 0.
                float fadeTarget = 0.0f;
                if (tracker != null) {
                    fadeTarget = Math.max(0.0f, Math.min(1.0f, (0.22f - tracker.faceSize) / 0.17f));
                }
                float fade = gf.faceFade = (fadeTarget - gf.faceFade) * 0.05f + previousFade;
                // The fade is stored on gf for the next frame and handed to the built-in beauty
                // shader.
                gf.beautyShader.faceFade = fade;
                int fullTexture = gf.fullTexture;
                int outputTexture = target.textureId;
                int fullWidth = gf.width;
                int fullHeight = gf.height;
                ExternalBeautyEngine external = BeautyProcessor.engine;
                // The external renderer is tried only while BeautyProcessor is enabled; if it is
                // absent or draw returns false, the built-in shader draws instead.
                boolean drawnExternally = BeautyProcessor.enabled && external != null
                        && external.draw(fullTexture, outputTexture, fullWidth, fullHeight, rotation, params);
                // A true value here makes the next frame skip face lookup while BeautyProcessor is
                // enabled.
                BeautyProcessor.pendingReset = drawnExternally;
                if (!drawnExternally) {
                    gf.beautyShader.render(gf.fullTexture, target.textureId, gf.width, gf.height,
                            rotation, faceData, blend, params);
                }

                // Blocks until the GPU has finished, so the output texture is complete before it
                // leaves this thread and the timing includes the GPU work.
                GLES20.glFinish();
                YuvConverter yuvConverter;
                Handler toI420Handler;
                // Reuses the incoming buffer's I420 handler and converter when it has them;
                // otherwise one pair is created once on this thread's looper and kept on gf.
                if (tb instanceof TextureBufferImpl
                        && ((TextureBufferImpl) tb).getToI420Handler() != null) {
                    toI420Handler = ((TextureBufferImpl) tb).getToI420Handler();
                    yuvConverter = ((TextureBufferImpl) tb).getYuvConverter();
                } else {
                    if (gf.converterHandler == null) {
                        gf.converterHandler = new Handler(Looper.myLooper());
                        gf.yuvConverter = new YuvConverter();
                    }
                    toI420Handler = gf.converterHandler;
                    yuvConverter = gf.yuvConverter;
                }
                // Wraps the output texture with an identity transform and the frame's own rotation
                // and timestamp; OutputReleaser is given the claimed target.
                TextureBufferImpl impl = new TextureBufferImpl(gf.width, gf.height,
                        VideoFrame.TextureBuffer.Type.RGB, target.textureId, new Matrix(),
                        toI420Handler, yuvConverter, new OutputReleaser(target, 0));
                // From here the texture buffer holds the target.
                target = null;
                double ms = (System.nanoTime() - renderStart) / 1_000_000.0;
                double avg = gf.averageFrameMs;
                // Moving average with weight 0.05: an average of 10 ms and a frame of 14 ms give
                // 10.2 ms.
                gf.averageFrameMs = avg != 0 ? ms * 0.05 + avg * 0.95 : ms;
                result = new VideoFrame(impl, frame.getRotation(), frame.getTimestampNs());
            }
        } catch (Throwable e) {
            Log.w("GpuFilter", "GPU filter failed: " + e);
            // Marks the renderer for replacement and gives the claimed output back so it can be
            // reused.
            gf.failed = true;
            if (target != null) {
                target.inUse.set(false);
            }
        } finally {
            // The restore runs whatever happened in the try block; the saved active unit is
            // selected last so unit 0's binding is restored first.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer[0]);
            GLES20.glUseProgram(savedProgram[0]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, savedArrayBuffer[0]);
            for (int unit = 1; unit <= 6; unit++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, savedUnitTextures[unit - 1]);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, savedTexture[0]);
            GLES20.glActiveTexture(savedActiveTexture[0]);
            GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
            if (blendOn) {
                GLES20.glEnable(GLES20.GL_BLEND);
            }
            if (depthOn) {
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            }
            if (scissorOn) {
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            }
        }

        // A null result comes either from a failure (gf.failed) or from having no free output; only
        // a failure is counted.
        if (result == null) {
            if (gf.failed) {
                // Starting over: the filter builds itself new with the next
                // frame; after three tries, the CPU fallback.
                gpuFilter = null;
                if (++gpuFailures >= 3) {
                    Log.w(TAG, "GPU filter keeps failing - using the CPU path");
                    cpuFallback = true;
                }
            }
            return null;
        }
        // Success clears the counter, so only three failures in a row trigger the fallback.
        gpuFailures = 0;
        gpuActive = true;
        processedCount++;
        // Copies the renderer's moving average out for readers on other threads.
        lastGpuFrameMs = gpuFilter.averageFrameMs;
        return result;
    }

    // Face data counts as fresh for at least 4 s, longer when the tracker is
    // slow. The fade eases in quickly and out slowly.
    public final FaceInfo pickFaceData(FaceAnalyzer tracker, long startNs) {
        // May be null when no face has been seen; then the frame counts as not fresh.
        FaceInfo raw = tracker.lastFace;
        double frameAge = tracker.averageMs * 0.5;
        // The window is the largest of 0.7 s, 3 × (averageMs + max(20, averageMs / 2)) ms and 4 s;
        // averageMs 1000 gives 4.5 s, while averageMs 100 gives 450 ms and so 4 s.
        long freshNs =
                Math.max(Math.max(700_000_000L, (long) ((tracker.averageMs + Math.max(20, frameAge)) * 3 * 1_000_000L)), 4000_000_000L);
        boolean fresh = raw != null && (startNs - tracker.lastFaceNanos) < freshNs;
        float want = fresh ? 1f : 0f;
        // Rises by at most 0.12 per call and falls by at most 0.02: from 0 it reaches 1 in 9
        // calls, from 1 it takes 50 calls to reach 0.
        faceBlend += want > faceBlend ? Math.min(0.12f, want - faceBlend)
                : Math.max(-0.02f, want - faceBlend);
        // Stale face data is still returned while the fade runs out, so effects ease out instead
        // of stopping.
        return (fresh || faceBlend > 0.01f) ? raw : null;
    }

    /**
     * Takes the lower-ranked of deviceCap and userTier, then of baseTier and pressureCap, then the
     * lower of those two, and builds activeConfig for the result. Face timing restarts so
     * recordFrameTime judges 90 fresh frames at the new tier.
     */
    public final void applyTier() {
        int t = deviceCap;
        int user = userTier;
        if (PathBuilder.rank(t) > PathBuilder.rank(user)) {
            t = user;
        }
        int speedCap = baseTier;
        int pressure = pressureCap;
        if (PathBuilder.rank(speedCap) > PathBuilder.rank(pressure)) {
            speedCap = pressure;
        }
        if (PathBuilder.rank(t) > PathBuilder.rank(speedCap)) {
            t = speedCap;
        }
        FilterConfig cfg = this.config;
        if (t != tier) {
            Log.i(TAG, "tier " + tierName(tier) + " -> "
                    + tierName(t));
        }
        tier = t;
        avgFrameMs = 0;
        analysisCount = 0;
        // No config or TIER_OFF leaves the CPU path with nothing to do.
        if (cfg == null || t == TIER_OFF) {
            activeConfig = null;
        } else if (t == TIER_COLOR) {
            // Colour only: the four beauty strengths are zeroed and no shape factors are passed.
            activeConfig = new FilterConfig(cfg.colorMatrix, cfg.colorOffsets, cfg.colorNeutral, 0f, 0f, 0f, 0f, null);
        } else if (t == TIER_BEAUTY) {
            activeConfig = new FilterConfig(cfg.colorMatrix, cfg.colorOffsets, cfg.colorNeutral,
                    cfg.smoothing, cfg.brightening, cfg.sharpening, cfg.blush, null);
        } else if (shedLevel > 0 && cfg.shapeFactors != null) {
            // Shedding drops shape factors one level at a time.
            int level = shedLevel;
            StrengthFactors shape = cfg.shapeFactors;
            // Level 1 zeroes epsilon; level 2 zeroes faceSlim as well; eyeEnlarge, gamma and faceTone are kept
            // at every level.
            activeConfig = new FilterConfig(cfg.colorMatrix, cfg.colorOffsets, cfg.colorNeutral,
                    cfg.smoothing, cfg.brightening, cfg.sharpening, cfg.blush,
                    new StrengthFactors(
                            level >= 2 ? 0f : shape.faceSlim,
                            shape.eyeEnlarge, shape.gamma, shape.faceTone,
                            level < 1 ? shape.epsilon : 0f));
        } else {
            // At full tier the stored config object itself is used.
            activeConfig = cfg;
        }
    }

    /**
     * Locks this object like the lazy creation blocks; the tracker is shut down after the field is
     * cleared, so the next frame that needs one builds a fresh tracker.
     */
    public final synchronized void resetFaceTracker() {
        FaceAnalyzer old = faceTracker;
        faceTracker = null;
        faceBlend = 0f;
        if (old != null) old.shutdown();
    }

    /**
     * The first retry comes after 60 s, then after 120, 240, 480 and from then on 600 s.
     */
    public final void scheduleTierRetry() {
        tierRetryNs = System.nanoTime() + retryBackoffNs;
        retryBackoffNs = Math.min(retryBackoffNs * 2, 600_000_000_000L);
    }

    /**
     * Locks this object like the other applyTier callers.
     */
    public final synchronized void setConfig(FilterConfig newConfig) {
        // A new config gets a fair try at full strength again.
        config = newConfig;
        baseTier = TIER_FILTER;
        shedLevel = 0;
        applyTier();
    }

    /**
     * Called once per filtered CPU frame with the time since onFrame started, so conversion and
     * copying count too.
     */
    public final void recordFrameTime(long ns) {
        double ms = ns / 1_000_000.0;
        avgFrameMs = avgFrameMs == 0 ? ms : avgFrameMs * 0.9 + ms * 0.1;
        analysisCount++;
        // After 90 frames: above 38 ms a frame the tier steps down.
        if (analysisCount >= 90) {
            int current = tier;
            if (current == TIER_FILTER && avgFrameMs > 38) {
                // Shed the shape effects one level at a time before dropping
                // to beauty and colour only.
                slowReason = "slow_face";
                slowCount++;
                // The first two slow windows at full tier shed shape levels when shape factors are
                // active; the next one drops to beauty and colour.
                if (shedLevel < 2 && activeConfig != null && activeConfig.shapeFactors != null) {
                    shedLevel++;
                    Log.w(TAG, String.format("face effects too slow (%.1f ms/frame) - shedding level %d", avgFrameMs, shedLevel));
                } else {
                    Log.w(TAG, String.format("face effects too slow (%.1f ms/frame) - beauty and colour only", avgFrameMs));
                    baseTier = TIER_BEAUTY;
                }
                scheduleTierRetry();
                synchronized (this) { applyTier(); }
            } else if (current == TIER_BEAUTY && avgFrameMs > 38) {
                Log.w(TAG, String.format("beauty stage too slow (%.1f ms/frame) - colour filter only", avgFrameMs));
                slowReason = "slow";
                slowCount++;
                baseTier = TIER_COLOR;
                scheduleTierRetry();
                synchronized (this) { applyTier(); }
            } else if (current == TIER_COLOR && avgFrameMs > 38) {
                Log.w(TAG, String.format("colour filter too slow (%.1f ms/frame) - filter off", avgFrameMs));
                slowReason = "slow";
                slowCount++;
                baseTier = TIER_OFF;
                scheduleTierRetry();
                synchronized (this) { applyTier(); }
            }
        }
    }

    @Override
    public final VideoFrame onFrame(VideoFrame frame) {
        long startNs = System.nanoTime();

        // Reads the pressure level every three seconds.
        if (startNs - lastPressureCheckNs > 3_000_000_000L) {
            lastPressureCheckNs = startNs;
            int p = 0;
            try { p = pressureSource.getAsInt(); } catch (Throwable t) { p = 0; }
            pressureLevel = p;
            // A phone whose face finding averages above 600 ms drops to
            // beauty and colour only until the next retry.
            FaceAnalyzer ft = faceTracker;
            // Needs at least 8 analysed frames before judging the tracker's average.
            if (tier == TIER_FILTER && ft != null && ft.frameCount >= 8 && ft.averageMs > 600) {
                Log.w(TAG, String.format("face finding too slow (%.0f ms) - beauty and colour only", ft.averageMs));
                slowReason = "slow_face_analysis";
                slowCount++;
                baseTier = TIER_BEAUTY;
                scheduleTierRetry();
                synchronized (this) { applyTier(); }
            }
            // Only runs when something has been lowered by speed.
            if (baseTier != TIER_FILTER || shedLevel > 0) {
                // When the retry is due, ease the step that was responsible
                // back up by one.
                if (tierRetryNs != 0 && System.nanoTime() >= tierRetryNs) {
                    // Lowered tiers come back before shed levels: with base at TIER_BEAUTY and
                    // shed 2, successive retries give TIER_FILTER, then shed 1, then shed 0.
                    if (baseTier == TIER_FILTER) {
                        // setConfig may have reset shedLevel to 0 since the check above.
                        shedLevel = Math.max(0, shedLevel - 1);
                    } else {
                        baseTier = baseTier == TIER_OFF ? TIER_COLOR
                                : (baseTier == TIER_COLOR ? TIER_BEAUTY : TIER_FILTER);
                    }
                    // Another retry follows while anything is still lowered.
                    tierRetryNs = (baseTier == TIER_FILTER && shedLevel == 0)
                            ? 0 : System.nanoTime() + 60_000_000_000L;
                    synchronized (this) { applyTier(); }
                }
            }

            // Level 2 and above want the colour cap; lower levels want no cap.
            int wanted = p >= 2 ? TIER_COLOR : TIER_FILTER;
            // A tighter cap takes effect at once.
            if (PathBuilder.rank(wanted) < PathBuilder.rank(pressureCap)) {
                Log.w(TAG, new StringBuilder("phone under pressure (level ").append(p)
                        .append(") - filter capped at ").append(tierName(wanted))
                        .toString());
                slowReason = "critical_heat";
                slowCount++;
                pressureCap = wanted;
                calmChecks = 0;
                synchronized (this) { applyTier(); }
            } else if (PathBuilder.rank(wanted) > PathBuilder.rank(pressureCap)) {
                // The cap is lifted only after ten calm checks (30 s), so the
                // tier does not bounce.
                if (++calmChecks >= 10) {
                    pressureCap = TIER_FILTER;
                    calmChecks = 0;
                    synchronized (this) { applyTier(); }
                }
            } else {
                calmChecks = 0;
            }
        }

        // Texture frames go through the GPU unless the kill switch is set.
        if (!cpuFallback && frame.getBuffer() instanceof VideoFrame.TextureBuffer) {
            FilterParams params = settings;
            // Off when the user turned the filter off or nothing in params would change the image.
            boolean off = userTier == TIER_OFF || params == null
                    || (params.colors == null && Math.abs(params.brightness) < 0.001f
                    && params.maxStrength() < 0.001f && !params.hasEffects());
            if (off) {
                gpuActive = false;
                // The idle tracker is shut down here as well, since this branch returns before the
                // CPU path.
                if (faceTracker != null && startNs - lastFaceNs > 5_000_000_000L) resetFaceTracker();
                return frame;
            }
            VideoFrame result = processGpuFrame(frame,
                    (VideoFrame.TextureBuffer) frame.getBuffer(), params, startNs);
            if (result != null) return result;
            // When processGpuFrame has just set cpuFallback, the frame falls through to the CPU
            // path in this same call.
            if (!cpuFallback) return frame; // GPU did not filter it - pass through unfiltered
        }
        gpuActive = false;

        FilterConfig filter = activeConfig;
        // Sessions without face effects shut the face tracker down.
        if (faceTracker != null && (filter == null || filter.shapeFactors == null) && startNs - lastFaceNs > 5_000_000_000L) resetFaceTracker();

        // Nothing for this frame to do? Hand it back as-is: no
        // I420 round-trip of the whole frame.
        if (filter == null || (filter.colorNeutral && !filter.hasBeauty && filter.shapeFactors == null)) {
            // A neutral colour with no beauty and no shape effects would leave the frame
            // unchanged.
            return frame;
        }

        VideoFrame.I420Buffer i420 = null;
        JavaI420Buffer out = null;
        try {
            // Released in the finally block whatever path leaves the method.
            i420 = frame.getBuffer().toI420();
            if (i420 == null) return frame;
            int w = i420.getWidth(), h = i420.getHeight();
            long afterConvert = System.nanoTime();
            // Measured from startNs, so the periodic check above is included in the convert time.
            avgConvertMs = smooth(avgConvertMs, (afterConvert - startNs) / 1_000_000.0);
            FaceResult face = null;
            boolean wantsFace = filter.shapeFactors != null;
            if (wantsFace) {
                lastFaceNs = startNs;
                face = analyzeFaces(i420, w, h, frame.getRotation(), startNs);
                // Without a face and with nothing else to apply, the copy and processing would
                // change nothing.
                if (face.face == null && !filter.hasBeauty && filter.colorNeutral) {
                    // No face and nothing else to do: forward as-is.
                    return frame;
                }
            }
            long afterCopy = System.nanoTime();
            avgCopyMs = smooth(avgCopyMs, (afterCopy - afterConvert) / 1_000_000.0);
            // Released in the finally block unless ownership has passed to the returned frame.
            out = JavaI420Buffer.allocate(w, h);
            long afterAlloc = System.nanoTime();
            avgAllocMs = smooth(avgAllocMs, (afterAlloc - afterCopy) / 1_000_000.0);
            // frameLock is both held here and passed in to processFrame.
            synchronized (frameLock) {
                BeautyProcessor.processFrame(i420.getDataY(), i420.getStrideY(),
                        i420.getDataU(), i420.getStrideU(),
                        i420.getDataV(), i420.getStrideV(),
                        out.getDataY(), out.getStrideY(),
                        out.getDataU(), out.getStrideU(),
                        out.getDataV(), out.getStrideV(),
                        w, h, filter, frameLock, face);
            }
            avgProcessMs = smooth(avgProcessMs, (System.nanoTime() - afterAlloc) / 1_000_000.0);
            VideoFrame result = new VideoFrame(out, frame.getRotation(), frame.getTimestampNs());
            out = null; // ownership has passed to the VideoFrame
            processedCount++;
            // Feeds the whole frame time into the speed-based step-down.
            recordFrameTime(System.nanoTime() - startNs);
            return result;
        } catch (Throwable t) {
            // Never let a bad frame break the stream: off, pass through.
            Log.w(TAG, "frame filter failed, switching it off for this call: " + t);
            // With baseTier at TIER_OFF and activeConfig null, later CPU frames return early until
            // baseTier is raised, for example by setConfig.
            baseTier = TIER_OFF;
            activeConfig = null;
            return frame;
        } finally {
            // out is already null once the result frame owns it, so only a buffer abandoned by an
            // exception or early return is released.
            if (i420 != null) i420.release();
            if (out != null) out.release();
        }
    }
}
