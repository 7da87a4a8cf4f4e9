/*
 * Luma stage of the skin path, one full-resolution row per index. Each pixel's detail against the
 * box-blurred half-resolution base is cut on skin by smoothTable[|detail|] (out of 256, scaled by
 * the skin weight) and boosted off skin by sharpen (out of 256). whitenTable then lifts it by its
 * own value, and the colour matrix is applied with the chroma term from BeautyChromaTask.
 */
package com.velnorio.app.filters;

public final class BeautyLumaTask implements RangeWorker {
    public final int chromaWidth;
    public final int width;
    public final byte[] blurred;
    public final byte[] skin;
    public final int[] chromaOut;
    public final int sharpen;
    public final byte[] yPlane;
    public final int smoothMax;
    public final int[] smoothTable;
    public final int[] whitenTable;
    public final int m0;
    public final byte[] yOut;

    public BeautyLumaTask(int chromaWidth, int width, byte[] blurred, byte[] skin, int[] chromaOut,
                   int sharpen, byte[] yPlane, int smoothMax, int[] smoothTable, int[] whitenTable,
                   int m0, byte[] yOut) {
        this.chromaWidth = chromaWidth;
        this.width = width;
        this.blurred = blurred;
        this.skin = skin;
        this.chromaOut = chromaOut;
        this.sharpen = sharpen;
        this.yPlane = yPlane;
        this.smoothMax = smoothMax;
        this.smoothTable = smoothTable;
        this.whitenTable = whitenTable;
        this.m0 = m0;
        this.yOut = yOut;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        for (int row = startRow; row < endRow; row++) {
            int chromaRow = (row >> 1) * chromaWidth;
            for (int col = 0; col < width; col++) {
                int index = row * width + col;
                int chromaIndex = chromaRow + (col >> 1);
                int y = yPlane[index] & 255;
                int detail = y - (blurred[chromaIndex] & 255);
                int skinWeight = skin[chromaIndex] & 255;
                // smoothMax is the table's largest entry, so 0 means smoothing is off.
                if (smoothMax > 0) {
                    y -= detail * smoothTable[Math.abs(detail)] * skinWeight >> 16;
                }
                if (sharpen > 0) {
                    y += detail * sharpen * (255 - skinWeight) >> 16;
                }
                y = BeautyProcessor.clampInt(y, 255);
                y += whitenTable[y];
                yOut[index] = BeautyProcessor.clampLuma(((m0 * (y - 16) + chromaOut[chromaIndex]) >> 8) + 16, 235);
            }
        }
    }
}
