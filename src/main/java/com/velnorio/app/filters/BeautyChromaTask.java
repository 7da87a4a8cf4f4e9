/*
 * Colour stage for chroma on the skin path, one chroma row per index. Like YuvToRgbConverter, but
 * luma comes from the smoothed half-resolution plane, and before the matrix the centred chroma is
 * pushed toward red on skin: V gains blush * skin >> 11 and U loses half of that. The chroma-only
 * luma term goes unshifted to chromaOut for BeautyLumaTask.
 */
package com.velnorio.app.filters;

public final class BeautyChromaTask implements RangeWorker {
    public final int width;
    public final byte[] skin;
    public final byte[] uPlane;
    public final byte[] vPlane;
    public final int blush;
    public final byte[] luma;
    public final int[] chromaOut;
    public final int[] colorMatrix;
    public final int[] colorOffsets;
    public final byte[] uOut;
    public final byte[] vOut;

    public BeautyChromaTask(int width, byte[] skin, byte[] uPlane, byte[] vPlane, int blush,
                     byte[] luma, int[] chromaOut, int[] colorMatrix, int[] colorOffsets,
                     byte[] uOut, byte[] vOut) {
        this.width = width;
        this.skin = skin;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
        this.blush = blush;
        this.luma = luma;
        this.chromaOut = chromaOut;
        this.colorMatrix = colorMatrix;
        this.colorOffsets = colorOffsets;
        this.uOut = uOut;
        this.vOut = vOut;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        for (int row = startRow; row < endRow; row++) {
            for (int col = 0; col < width; col++) {
                int index = row * width + col;
                int y = (luma[index] & 255) - 16;
                // blush 102 (amount 1) on full skin moves V by 12.
                int red = blush * (skin[index] & 255) >> 11;
                int u = (uPlane[index] & 255) - 128 - (red >> 1);
                int v = (vPlane[index] & 255) - 128 + red;
                chromaOut[index] = colorMatrix[1] * u + colorMatrix[2] * v + colorOffsets[0];
                uOut[index] = BeautyProcessor.clampLuma(((colorMatrix[3] * y + colorMatrix[4] * u + colorMatrix[5] * v + colorOffsets[1]) >> 8) + 128, 240);
                vOut[index] = BeautyProcessor.clampLuma(((colorMatrix[6] * y + colorMatrix[7] * u + colorMatrix[8] * v + colorOffsets[2]) >> 8) + 128, 240);
            }
        }
    }
}
