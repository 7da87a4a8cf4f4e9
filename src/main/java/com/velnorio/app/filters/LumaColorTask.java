/*
 * Luma half of the plain colour stage, one full-resolution row per index: the Y-to-Y coefficient
 * times the re-centred luma plus the chroma term YuvToRgbConverter left for the pixel's 2x2 block,
 * shifted back from 8-bit fixed point and clamped to 16..235.
 */
package com.velnorio.app.filters;

public final class LumaColorTask implements RangeWorker {
    public final int chromaWidth;
    public final int width;
    public final byte[] yPlane;
    public final int m0;
    public final int[] chromaOut;
    public final byte[] yOut;

    public LumaColorTask(int chromaWidth, int width, byte[] yPlane, int m0, int[] chromaOut,
                  byte[] yOut) {
        this.chromaWidth = chromaWidth;
        this.width = width;
        this.yPlane = yPlane;
        this.m0 = m0;
        this.chromaOut = chromaOut;
        this.yOut = yOut;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        for (int row = startRow; row < endRow; row++) {
            int chromaRow = (row >> 1) * chromaWidth;
            for (int col = 0; col < width; col++) {
                int index = row * width + col;
                int y = (yPlane[index] & 255) - 16;
                yOut[index] = BeautyProcessor.clampLuma(((m0 * y + chromaOut[chromaRow + (col >> 1)]) >> 8) + 16, 235);
            }
        }
    }
}
