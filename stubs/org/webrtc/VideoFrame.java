/*
 * Stand-in for WebRTC's org.webrtc.VideoFrame (the served AAR allocates its buffers natively, so
 * it cannot run on the JVM): a ref-counted buffer with a rotation and a timestamp, and the Buffer,
 * I420Buffer and TextureBuffer interfaces the filter code calls.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();

        /** Returns an I420 copy (or this buffer, retained, if it already is one). */
        I420Buffer toI420();

        void retain();

        void release();

        /** Crops the given rectangle and scales it to scaleWidth x scaleHeight. */
        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    public interface TextureBuffer extends Buffer {
        enum Type {
            OES(0x8D65), // GLES11Ext.GL_TEXTURE_EXTERNAL_OES
            RGB(0x0DE1); // GLES20.GL_TEXTURE_2D

            private final int glTarget;

            Type(int glTarget) {
                this.glTarget = glTarget;
            }

            public int getGlTarget() {
                return glTarget;
            }
        }

        Type getType();

        int getTextureId();

        /** Maps unit texture coordinates to the sampled region of the texture. */
        android.graphics.Matrix getTransformMatrix();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        if (buffer == null) throw new IllegalArgumentException("buffer not allowed to be null");
        if (rotation % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90");
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public void release() {
        buffer.release();
    }
}
