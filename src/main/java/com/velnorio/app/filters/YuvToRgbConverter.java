/*
 * Converts rows of chroma-resolution pixels. For each one, a luma value read through
 * BeautyProcessor.averageLuma at doubled coordinates is combined with the pixel's centred U and V
 * using an integer coefficient array plus offsets. Results go to three outputs, indexed like the
 * input chroma planes at row * width + col.
 */
package com.velnorio.app.filters;

public final class YuvToRgbConverter implements RangeWorker {
    public final byte[] yPlane;
    public final int yWidth;
    public final int yHeight;
    public final byte[] uPlane;
    public final byte[] vPlane;
    public final int[] chromaOut;
    public final int[] colorMatrix;
    public final int[] colorOffsets;
    public final byte[] uOut;
    public final byte[] vOut;
    public final int width;

    public YuvToRgbConverter(int width, byte[] yPlane, int yWidth, int yHeight,
                      byte[] uPlane, byte[] vPlane, int[] chromaOut,
                      int[] colorMatrix, int[] colorOffsets, byte[] uOut, byte[] vOut) {
        this.width = width;
        this.yPlane = yPlane;
        this.yWidth = yWidth;
        this.yHeight = yHeight;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
        this.chromaOut = chromaOut;
        this.colorMatrix = colorMatrix;
        this.colorOffsets = colorOffsets;
        this.uOut = uOut;
        this.vOut = vOut;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        // Rows run from startRow to endRow exclusive, with no row offset.
        for (int row = startRow; row < endRow; row++) {
            for (int col = 0; col < width; col++) {
                int index = row * width + col;
                // Luma is re-centred by 16 and chroma by 128, the standard video-range offsets.
                int y = BeautyProcessor.averageLuma(yPlane, yWidth, yHeight, col * 2, row * 2) - 16;
                int u = (uPlane[index] & 255) - 128;
                int v = (vPlane[index] & 255) - 128;
                // unshifted chroma-only term, no luma contribution
                chromaOut[index] = colorMatrix[1] * u + colorMatrix[2] * v + colorOffsets[0];
                // Coefficients are 8-bit fixed point: the sum is shifted right by 8, re-centred on
                // 128 and passed to clampLuma with 240 as its second argument.
                uOut[index] = BeautyProcessor.clampLuma(((colorMatrix[3] * y + colorMatrix[4] * u + colorMatrix[5] * v + colorOffsets[1]) >> 8) + 128, 240);
                vOut[index] = BeautyProcessor.clampLuma(((colorMatrix[6] * y + colorMatrix[7] * u + colorMatrix[8] * v + colorOffsets[2]) >> 8) + 128, 240);
            }
        }
    }
}
