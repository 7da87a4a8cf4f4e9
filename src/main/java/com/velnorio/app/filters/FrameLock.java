/*
 * Per-frame work buffers of the CPU pipeline, reused across frames and held as the lock while a
 * frame is processed. BeautyProcessor.processFrame resizes the planes when the frame size changes
 * and grows the crop and mask buffers on demand; stageMs keeps the last time of each stage.
 */
package com.velnorio.app.filters;

public final class FrameLock {
    public int width;
    public int height;
    public byte[] yPlane;
    public byte[] uPlane;
    public byte[] vPlane;
    public byte[] yOut;
    public byte[] uOut;
    public byte[] vOut;
    public byte[] ySmoothed;
    public byte[] yBlurred;
    public byte[] skinWeight;
    public int[] rowSums;
    public int[] chromaBuf;
    // Only grown by processFrame, so they start empty rather than null.
    public byte[] cropY = new byte[0];
    public byte[] cropU = new byte[0];
    public byte[] cropV = new byte[0];
    public byte[] mask = new byte[0];
    public byte[] maskBlur = new byte[0];
    public final double[] stageMs = new double[5];

    /** Stores the milliseconds elapsed since {@code startNanos} as stage {@code stage}. */
    public final void recordTiming(int stage, long startNanos) {
        stageMs[stage] = (System.nanoTime() - startNanos) / 1_000_000.0;
    }
}
