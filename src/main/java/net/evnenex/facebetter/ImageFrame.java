/*
 * Wraps a native image handle, kept as a long in nativePtr, behind a Java API. Static factories
 * pass pixel buffers, planes, a file path or a GL texture to a native create call and wrap the
 * returned handle, returning null when it is 0. Getters, convert, mirror, rotate and toFile pass
 * the handle to matching native methods, and release destroys it once and zeroes it. Each frame
 * from a factory or convert owns its own handle for the caller to release. toBitmap goes through a
 * temporary RGBA frame, which it releases after copying.
 */
package net.evnenex.facebetter;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Image frame class that wraps a native image object in various formats.
 *
 * <p>After use, call {@link #release()} to release the native resources.</p>
 */
public class ImageFrame {
    /** Frame type indicates the semantic nature of the frame data. */
    public enum FrameType {
        /** Image frame (static image data). */
        IMAGE(0),
        /** Video frame (streaming video data). */
        VIDEO(1);

        /**
         * Code sent to or received from native for this frame type.
         */
        private final int value;
        FrameType(int value) { this.value = value; }
        public int getValue() { return value; }
        /**
         * Linear search over values() that returns null for an unknown code. For example,
         * fromValue(2) returns null, since only 0 and 1 exist.
         */
        public static FrameType fromValue(int value) {
            for (FrameType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }

    /** Pixel format used by ImageFrame. */
    public enum Format {
        /** YUV planar: Y + U + V planes. */
        I420(0),
        /** YUV semi-planar: Y + interleaved UV (e.g. NV12). */
        NV12(1),
        /** YUV semi-planar: Y + interleaved VU (e.g. NV21). */
        NV21(2),
        /** Packed interleaved pixels (BGRA). */
        BGRA(3),
        /** Packed interleaved pixels (RGBA). */
        RGBA(4),
        /** Packed interleaved pixels (BGR). */
        BGR(5),
        /** Packed interleaved pixels (RGB). */
        RGB(6),
        /** OpenGL texture. */
        Texture(7);

        private final int value;
        Format(int value) { this.value = value; }
        public int getValue() { return value; }
        /**
         * Same search as FrameType.fromValue. getFormat relies on it, so a native code outside
         * 0..7 becomes null rather than an exception.
         */
        public static Format fromValue(int value) {
            for (Format f : values()) {
                if (f.value == value) return f;
            }
            return null;
        }
    }

    /** Mirror mode aligned with native enum values. */
    public enum MirrorMode {
        /** Disable mirroring (default). */
        NONE(0),
        /** Enable horizontal mirroring. */
        HORIZONTAL(1),
        /** Enable vertical mirroring. */
        VERTICAL(2),
        /** Enable both horizontal and vertical mirroring. */
        BOTH(3);

        private final int value;
        MirrorMode(int value) { this.value = value; }
        /**
         * Native code for this mode. MirrorMode has no reverse lookup, because no method here
         * reads a mode back from native.
         */
        public int getValue() { return value; }
    }

    /** Clockwise rotation angles (native enum: 0/90/180/270). */
    public enum Rotation {
        /** Rotate 0 degrees (no rotation). */
        ROTATION_0(0),
        /** Rotate 90 degrees clockwise. */
        ROTATION_90(1),
        /** Rotate 180 degrees. */
        ROTATION_180(2),
        /** Rotate 270 degrees clockwise. */
        ROTATION_270(3);

        /**
         * Stores an index, not degrees. ROTATION_270 sends 3 to native, not 270.
         */
        private final int value;
        Rotation(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * Zero means no native object. The private constructor sets it, and only release sets it back
     * to 0.
     */
    private long nativePtr = 0;
    /**
     * Starts as VIDEO for every new frame, including frames from convert. Callers may overwrite it
     * directly.
     */
    public FrameType type = FrameType.VIDEO;

    /** Private constructor - use static factory methods instead */
    private ImageFrame(long ptr) {
        // Factories and convert call this only after checking that the handle is nonzero, so a new
        // frame always starts valid.
        this.nativePtr = ptr;
    }

    /**
     * Create an ImageFrame from packed pixel data.
     * @param data ByteBuffer containing pixel data (RGB/BGR/RGBA/BGRA)
     * @param width Image width
     * @param height Image height
     * @param stride Buffer stride in bytes
     * @return ImageFrame instance on success, null on failure
     */
    public static ImageFrame createWithBGRA(ByteBuffer data, int width, int height, int stride) {
        // Native returns 0 when it cannot build the frame, which becomes null here, so callers
        // must null-check every factory result.
        long handle = nativeCreateWithBGRA(data, width, height, stride);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Same contract as createWithBGRA; only the channel order tag differs.
     */
    public static ImageFrame createWithBGR(ByteBuffer data, int width, int height, int stride) {
        long handle = nativeCreateWithBGR(data, width, height, stride);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Same contract as createWithBGRA, for three-channel data in R,G,B order.
     */
    public static ImageFrame createWithRGB(ByteBuffer data, int width, int height, int stride) {
        long handle = nativeCreateWithRGB(data, width, height, stride);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Same contract as createWithBGRA, for four-channel data in R,G,B,A order. createWithBitmap
     * ends here.
     */
    public static ImageFrame createWithRGBA(ByteBuffer data, int width, int height, int stride) {
        long handle = nativeCreateWithRGBA(data, width, height, stride);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Create ImageFrame from Android Bitmap.
     *
     * The bitmap pixels are copied into a direct buffer and passed on as RGBA data.
     *
     * @param bitmap Source Bitmap (must not be recycled)
     * @return ImageFrame instance on success, null on failure
     */
    public static ImageFrame createWithBitmap(Bitmap bitmap) {
        // A null or recycled bitmap returns null before any pixels are read.
        if (bitmap == null || bitmap.isRecycled())
            return null;
        // copyPixelsToBuffer writes the bitmap's own pixel format, so any other config is first
        // copied to ARGB_8888; a config that can't be copied returns null.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888
                && (bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)) == null)
            return null;

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // The row byte count can exceed width times 4 because of padding. Passing it as the stride
        // lets native step over the padding at each row's end.
        final int stride = bitmap.getRowBytes();

        // A direct buffer sized to the whole bitmap; for example, 100x50 with 400 row bytes
        // allocates 20000 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(stride * height);
        bitmap.copyPixelsToBuffer(buffer);
        // copyPixelsToBuffer leaves the position at the end, so rewinding is needed before native
        // reads from the buffer's start.
        buffer.rewind();

        // Labels the copied bytes as RGBA, which is the byte order copyPixelsToBuffer produces for
        // ARGB_8888 bitmaps.
        return createWithRGBA(buffer, width, height, stride);
    }

    /**
     * Create ImageFrame from image file.
     * @param path Path to image file
     * @return ImageFrame instance on success, null on failure
     */
    public static ImageFrame createWithFile(String path) {
        // Native decodes the file at path; a handle of 0 becomes a null return.
        long handle = nativeCreateWithFile(path);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Create ImageFrame from Android NV21/NV12 data.
     * @param width Image width
     * @param height Image height
     * @param yData Y plane data
     * @param yStride Y plane stride
     * @param vuData interleaved VU plane data (NV21) or UV (NV12)
     * @param uvStride interleaved VU plane stride or UV (NV12)
     * @return ImageFrame instance on success, null on failure
     */
    public static ImageFrame createWithNV21(int width, int height, ByteBuffer yData, int yStride, ByteBuffer vuData, int uvStride) {
        // The chroma plane holds interleaved V,U pairs and is described by the single uvStride.
        long handle = nativeCreateWithNV21(width, height, yData, yStride, vuData, uvStride);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    public static ImageFrame createWithNV12(int width, int height, ByteBuffer yData, int yStride, ByteBuffer uvData, int uvStride) {
        // Same layout as NV21 but with U before V in each pair. The argument order matches
        // createWithNV21.
        long handle = nativeCreateWithNV12(width, height, yData, yStride, uvData, uvStride);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Create ImageFrame from I420 planar buffers.
     * @param width Image width
     * @param height Image height
     * @param yData Y plane data
     * @param yStride Y plane stride
     * @param uData U plane data
     * @param uStride U plane stride
     * @param vData V plane data
     * @param vStride V plane stride
     * @return ImageFrame instance on success, null on failure
     */
    public static ImageFrame createWithI420(
            int width, int height,
            ByteBuffer yData, int yStride,
            ByteBuffer uData, int uStride,
            ByteBuffer vData, int vStride
    ) {
        // Three separate planes, each with its own stride, are forwarded together in one native
        // call.
        long handle = nativeCreateWithI420(width, height, yData, yStride, uData, uStride, vData, vStride);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Create ImageFrame from an existing OpenGL texture.
     * @param texId OpenGL texture ID (e.g., from SurfaceTexture)
     * @param width Image width
     * @param height Image height
     * @param target Texture target (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES)
     * @return ImageFrame instance on success, null on failure
     */
    public static ImageFrame createWithTexture(int texId, int width, int height, int target) {
        // Convenience overload with no Y flip and no transform matrix.
        return createWithTexture(texId, width, height, target, /*flipY=*/false, /*transformMatrix=*/null);
    }

    public static ImageFrame createWithTexture(
            int texId,
            int width, int height,
            int target,
            boolean flipY) {
        // Same as the full overload, but with a null transform matrix.
        return createWithTexture(texId, width, height, target, flipY, /*transformMatrix=*/null);
    }

    public static ImageFrame createWithTexture(
            int texId,
            int width, int height,
            int target,
            boolean flipY,
            float[] transformMatrix) {
        // All three texture overloads end here. The transform array, possibly null, is forwarded
        // as given.
        long handle = nativeCreateWithTexture(texId, width, height, target, flipY, transformMatrix);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Create ImageFrame from Android YUV_420_888 planes.
     * @param uvPixelStride pixel stride of the U/V planes
     */
    public static ImageFrame createWithAndroid420(
            int width, int height,
            ByteBuffer yPlane, int yRowStride,
            ByteBuffer uPlane, int uRowStride,
            ByteBuffer vPlane, int vRowStride,
            int uvPixelStride) {
        // Android YUV_420_888 chroma planes report a pixel stride, 1 when samples are packed and 2
        // when U and V interleave. It is forwarded unchanged.
        long handle = nativeCreateWithAndroid420(width, height,
                yPlane, yRowStride, uPlane, uRowStride, vPlane, vRowStride, uvPixelStride);
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Read-only properties.
     */
    public boolean isValid() {
        // Factories never wrap a 0 handle, so this becomes false only after release.
        return nativePtr != 0;
    }

    public int getWidth() {
        // Getters pass nativePtr straight through without a guard, even 0 after release, so check
        // isValid first.
        return nativeGetWidth(nativePtr);
    }

    public int getHeight() {
        return nativeGetHeight(nativePtr);
    }

    public int getStride() {
        return nativeGetStride(nativePtr);
    }

    /**
     * Plane strides; which ones describe real data depends on getFormat.
     */
    public int getStrideY() {
        return nativeGetStrideY(nativePtr);
    }

    public int getStrideU() {
        return nativeGetStrideU(nativePtr);
    }

    public int getStrideV() {
        return nativeGetStrideV(nativePtr);
    }

    public int getStrideUV() {
        return nativeGetStrideUV(nativePtr);
    }

    public int getSize() {
        return nativeGetSize(nativePtr);
    }

    public int getTexture() {
        // Texture id held by the native frame.
        return nativeGetTexture(nativePtr);
    }

    public Format getFormat() {
        // Null when native reports a code that Format does not define.
        return Format.fromValue(nativeGetFormat(nativePtr));
    }

    /**
     * Accessors.
     * @return ByteBuffer with the frame data, or null on failure
     */
    public ByteBuffer getData() {
        // Buffer obtained from native for the frame's packed data; null signals failure.
        return nativeGetData(nativePtr);
    }

    /**
     * Per-plane buffers for the planar and semi-planar formats.
     */
    public ByteBuffer getDataY() {
        return nativeGetDataY(nativePtr);
    }

    public ByteBuffer getDataU() {
        return nativeGetDataU(nativePtr);
    }

    public ByteBuffer getDataV() {
        return nativeGetDataV(nativePtr);
    }

    public ByteBuffer getDataUV() {
        return nativeGetDataUV(nativePtr);
    }

    /**
     * Destroy the native object. Safe to call once; subsequent calls are no-op.
     */
    public void release() {
        // The guard makes a second call a no-op, and zeroing the handle makes isValid return false
        // afterwards.
        if (nativePtr != 0) {
            nativeDestroy(nativePtr);
            nativePtr = 0;
        }
    }

    /**
     * Convert ImageFrame to Android Bitmap (ARGB_8888 config).
     *
     * <p>The pixel data is copied into the new Bitmap, so it can be used after the ImageFrame is released.</p>
     *
     * @return Android Bitmap instance on success, null on failure
     * @note If the ImageFrame is not in RGBA format, it is converted to RGBA first via
     *       {@link ImageFrame#convert(Format)}.
     * @note Failures and exceptions are logged and result in a null return value.
     */
    public Bitmap toBitmap() {
        // A released frame yields null without any native call.
        if (!isValid()) {
            return null;
        }

        try {
            // Step 1: Ensure frame is in RGBA format
            ImageFrame rgbaFrame = this;
            // True only when rgbaFrame is a temporary from convert, so this method releases that
            // copy and never releases this frame.
            boolean needRelease = false;

            // A null format also differs from RGBA, so an unknown format takes the conversion path
            // as well.
            if (getFormat() != Format.RGBA) {
                rgbaFrame = convert(Format.RGBA);
                if (rgbaFrame == null) {
                    Log.e("ImageFrame", "Failed to convert to RGBA format");
                    return null;
                }
                needRelease = true;
            }

            // Step 2: Get RGBA data buffer
            ByteBuffer rgbaData = rgbaFrame.getData();
            if (rgbaData == null) {
                Log.e("ImageFrame", "Failed to get RGBA data");
                // The temporary is released on this early return too, so the failure path leaves
                // no converted frame behind.
                if (needRelease) {
                    rgbaFrame.release();
                }
                return null;
            }

            // Step 3: Create Bitmap and copy pixel data
            int width = rgbaFrame.getWidth();
            // Dimensions come from the RGBA frame, the one whose buffer is copied.
            int height = rgbaFrame.getHeight();

            // Create Bitmap with ARGB_8888 config
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Copy pixel data from ByteBuffer to Bitmap
            bitmap.copyPixelsFromBuffer(rgbaData);

            // Cleanup temporary frame if created
            if (needRelease) {
                // Released only after the copy, because the pixels now live in the bitmap.
                rgbaFrame.release();
            }

            return bitmap;
        } catch (Exception e) {
            // Every exception is logged with its stack trace and turned into a null return.
            Log.e("ImageFrame", "Error converting to Bitmap", e);
            return null;
        }
    }

    /**
     * Convert current frame's pixels to a specific format.
     * Returns a new ImageFrame or null on failure.
     */
    public ImageFrame convert(Format format) {
        // Returns a separate frame with its own handle, which the caller must release. This frame
        // keeps its handle.
        long handle = nativeConvert(nativePtr, format.getValue());
        return handle != 0 ? new ImageFrame(handle) : null;
    }

    /**
     * Set mirror mode for this frame.
     * Pass null to reset to {@link MirrorMode#NONE}.
     */
    public void setMirror(MirrorMode mode) {
        // Null maps to NONE, code 0, before the call to native.
        nativeSetMirror(nativePtr, mode == null ? MirrorMode.NONE.getValue() : mode.getValue());
    }

    /**
     * Apply mirror to the frame.
     * Returns the native error code, or -1 if mode is null.
     */
    public int mirror(MirrorMode mode) {
        // A null mode returns -1, the same value as ErrorCode.INVALID_ARGUMENT, without calling
        // native.
        if (mode == null) return ErrorCode.INVALID_ARGUMENT;
        return nativeMirror(nativePtr, mode.getValue());
    }

    /**
     * Rotate the frame clockwise.
     * Returns the native error code.
     */
    public int rotate(Rotation rotation) {
        // Unlike mirror, this does not check for null, so a null rotation throws
        // NullPointerException from getValue.
        return nativeRotate(nativePtr, rotation.getValue());
    }

    /**
     * Provide an external GL texture id as render target.
     * Does nothing if the frame has been released.
     */
    public void setGlRenderTarget(int glTexture2dId) {
        // After release the call is skipped silently, so no 0 handle reaches native.
        if (nativePtr != 0)
            nativeSetGlRenderTarget(nativePtr, glTexture2dId);
    }

    /**
     * Save frame to file.
     *
     * @param path Output file path
     * @param qualityPercent higher value means better quality, 0-100
     * @return Error code (see {@link ErrorCode})
     */
    public int toFile(String path, int qualityPercent) {
        // qualityPercent is forwarded unchanged; the result is an ErrorCode value.
        return nativeToFile(nativePtr, path, qualityPercent);
    }

    public int toFile(String path) {
        // Uses a quality of 90 when none is given.
        return nativeToFile(nativePtr, path, 90);
    }

    // Native methods
    private static native long nativeCreateWithBGRA(ByteBuffer data, int width, int height, int stride);
    private static native long nativeCreateWithBGR(ByteBuffer data, int width, int height, int stride);
    private static native long nativeCreateWithRGB(ByteBuffer data, int width, int height, int stride);
    private static native long nativeCreateWithRGBA(ByteBuffer data, int width, int height, int stride);
    private static native long nativeCreateWithFile(String path);
    private static native long nativeCreateWithNV21(int width, int height, ByteBuffer yData, int yStride, ByteBuffer vuData, int uvStride);
    private static native long nativeCreateWithNV12(int width, int height, ByteBuffer yData, int yStride, ByteBuffer uvData, int uvStride);
    private static native long nativeCreateWithI420(
            int width, int height,
            ByteBuffer yData, int yStride,
            ByteBuffer uData, int uStride,
            ByteBuffer vData, int vStride
    );
    private static native long nativeCreateWithAndroid420(
            int width, int height,
            ByteBuffer y, int yStride,
            ByteBuffer u, int uStride,
            ByteBuffer v, int vStride,
            int uvPixelStride
    );
    private static native long nativeCreateWithTexture(
            int texId, int width, int height, int target,
            boolean flipY,
            float[] transformMatrix
    );
    /**
     * Each native method below takes the handle that a create or convert call returned.
     */
    private static native void nativeDestroy(long ptr);
    private static native int nativeGetWidth(long ptr);
    private static native int nativeGetHeight(long ptr);
    private static native int nativeGetStride(long ptr);
    private static native int nativeGetStrideY(long ptr);
    private static native int nativeGetStrideU(long ptr);
    private static native int nativeGetStrideV(long ptr);
    private static native int nativeGetStrideUV(long ptr);
    private static native int nativeGetSize(long ptr);
    private static native int nativeGetFormat(long ptr);
    private static native int nativeGetTexture(long ptr);
    private static native ByteBuffer nativeGetData(long ptr);
    private static native ByteBuffer nativeGetDataY(long ptr);
    private static native ByteBuffer nativeGetDataU(long ptr);
    private static native ByteBuffer nativeGetDataV(long ptr);
    private static native ByteBuffer nativeGetDataUV(long ptr);
    /**
     * Returns a new handle, or 0 on failure, which convert maps to null.
     */
    private static native long nativeConvert(long ptr, int format);
    private static native void nativeSetMirror(long ptr, int mode);
    private static native int nativeMirror(long ptr, int mode);
    private static native int nativeRotate(long ptr, int rotation);
    private static native void nativeSetGlRenderTarget(long ptr, int glTexture2dId);
    private static native int nativeToFile(long nativePtr, String path, int qualityPercent);
}
