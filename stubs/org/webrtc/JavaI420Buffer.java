/*
 * Stand-in for WebRTC's org.webrtc.JavaI420Buffer: an I420 buffer over Java ByteBuffers with a
 * reference count.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                           int strideU, ByteBuffer dataV, int strideV) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
    }

    /** Allocates one direct buffer holding the three planes, tightly packed. */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        int yPos = 0;
        int uPos = yPos + width * height;
        int vPos = uPos + strideUV * chromaHeight;
        // This stub takes the planes from one JVM direct buffer, where WebRTC allocates them in
        // native memory.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height + 2 * strideUV * chromaHeight);
        ByteBuffer dataY = sliceRange(buffer, yPos, uPos);
        ByteBuffer dataU = sliceRange(buffer, uPos, vPos);
        ByteBuffer dataV = sliceRange(buffer, vPos, buffer.capacity());
        return new JavaI420Buffer(width, height, dataY, width, dataU, strideUV, dataV, strideUV);
    }

    private static ByteBuffer sliceRange(ByteBuffer buffer, int start, int end) {
        ByteBuffer dup = buffer.duplicate();
        dup.position(start).limit(end);
        return dup.slice();
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    // Each getter hands out its own view, so callers moving its position do not disturb others.
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return strideY; }
    @Override public int getStrideU() { return strideU; }
    @Override public int getStrideV() { return strideV; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        if (refCount.getAndIncrement() <= 0) throw new IllegalStateException("retain() called on a released buffer");
    }

    @Override
    public void release() {
        // Reaching zero runs nothing here, whereas WebRTC's buffer then runs its release callback,
        // which frees the natively allocated planes.
        int left = refCount.decrementAndGet();
        if (left < 0) throw new IllegalStateException("release() called on a released buffer");
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    /** Nearest-neighbour crop and scale of an I420 buffer into a new one. */
    static VideoFrame.I420Buffer cropAndScaleI420(VideoFrame.I420Buffer src, int cropX, int cropY,
                                                  int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // This stub always copies into a new buffer, even when the crop size equals the scale
        // size; WebRTC in that case wraps the source planes and retains the source, and otherwise
        // scales with libyuv's box filter.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                out.dataY, out.strideY, scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2, ch = (scaleHeight + 1) / 2;
        scalePlane(src.getDataU(), src.getStrideU(), cropX / 2, cropY / 2, (cropWidth + 1) / 2,
                (cropHeight + 1) / 2, out.dataU, out.strideU, cw, ch);
        scalePlane(src.getDataV(), src.getStrideV(), cropX / 2, cropY / 2, (cropWidth + 1) / 2,
                (cropHeight + 1) / 2, out.dataV, out.strideV, cw, ch);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int cw, int ch,
                                   ByteBuffer dst, int dstStride, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int sy = y0 + (int) ((long) y * ch / dh);
            for (int x = 0; x < dw; x++) {
                int sx = x0 + (int) ((long) x * cw / dw);
                dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
            }
        }
    }
}
