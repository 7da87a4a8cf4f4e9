/*
 * Stand-in for WebRTC's org.webrtc.TextureBufferImpl: a ref-counted GL texture frame with a
 * transform matrix; toI420 runs the YuvConverter on the toI420 handler's thread, and the release
 * callback runs when the count reaches zero.
 */
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.releaseCallback = releaseCallback;
    }

    @Override public Type getType() { return type; }
    @Override public int getTextureId() { return id; }
    @Override public Matrix getTransformMatrix() { return transformMatrix; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    public Handler getToI420Handler() { return toI420Handler; }

    public YuvConverter getYuvConverter() { return yuvConverter; }

    /** Converts on the handler's thread (directly when already on it) and waits for the result. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        Callable<VideoFrame.I420Buffer> convert = () -> yuvConverter.convert(this);
        try {
            if (toI420Handler == null || toI420Handler.getLooper() == Looper.myLooper()) {
                return convert.call();
            }
            FutureTask<VideoFrame.I420Buffer> task = new FutureTask<>(convert);
            toI420Handler.postAtFrontOfQueue(task);
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }

    /**
     * Shares the texture with a new buffer whose transform samples only the crop rectangle; the
     * new buffer holds a reference on this one until it is released itself.
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        Matrix crop = new Matrix();
        // Texture coordinates run bottom-up, so the crop's y is measured from the bottom edge.
        crop.preTranslate(cropX / (float) width, (height - cropY - cropHeight) / (float) height);
        crop.preScale(cropWidth / (float) width, cropHeight / (float) height);
        Matrix newMatrix = new Matrix(transformMatrix);
        newMatrix.preConcat(crop);
        retain();
        return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, newMatrix, toI420Handler,
                yuvConverter, this::release);
    }
}
