/*
 * Face-slim warp of a band of chroma rows, driving the U and V planes from one lookup. Each
 * half-resolution pixel is lifted to the centre of its 2x2 block in full-resolution coordinates
 * and mapped into face space, where the slim shift is worked out as in SlimLumaTask. The shift is
 * halved back to chroma units, turned into a frame axis by inv0/inv3 and both planes are
 * resampled along it from their crop snapshots.
 */
package com.velnorio.app.filters;

public final class SlimChromaTask implements RangeWorker {
    public final int rowOffset;
    public final int colStart;
    public final int colEnd;
    public final int colStepX;
    public final int rowStepX;
    public final int originX;
    public final int colStepY;
    public final int rowStepY;
    public final int originY;
    public final int faceWidth;
    public final int faceHeight;
    public final float[] weightX;
    public final float[] weightY;
    public final float zoomCenter;
    public final float zoomAmount;
    public final byte[] dstPlaneA;
    public final int dstStride;
    public final byte[] srcPlaneA;
    public final int srcWidth;
    public final int srcHeight;
    public final int offsetX;
    public final int offsetY;
    public final int inv0;
    public final int inv3;
    public final byte[] dstPlaneB;
    public final byte[] srcPlaneB;

    public SlimChromaTask(int rowOffset, int colStart, int colEnd, int colStepX, int rowStepX,
                   int originX, int colStepY, int rowStepY, int originY, int faceWidth, int faceHeight,
                   float[] weightX, float[] weightY, float zoomCenter, float zoomAmount,
                   byte[] dstPlaneA, int dstStride, byte[] srcPlaneA, int srcWidth, int srcHeight,
                   int offsetX, int offsetY, int inv0, int inv3, byte[] dstPlaneB, byte[] srcPlaneB) {
        this.rowOffset = rowOffset;
        this.colStart = colStart;
        this.colEnd = colEnd;
        this.colStepX = colStepX;
        this.rowStepX = rowStepX;
        this.originX = originX;
        this.colStepY = colStepY;
        this.rowStepY = rowStepY;
        this.originY = originY;
        this.faceWidth = faceWidth;
        this.faceHeight = faceHeight;
        this.weightX = weightX;
        this.weightY = weightY;
        this.zoomCenter = zoomCenter;
        this.zoomAmount = zoomAmount;
        this.dstPlaneA = dstPlaneA;
        this.dstStride = dstStride;
        this.srcPlaneA = srcPlaneA;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.inv0 = inv0;
        this.inv3 = inv3;
        this.dstPlaneB = dstPlaneB;
        this.srcPlaneB = srcPlaneB;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        for (int row = rowOffset + startRow; row < rowOffset + endRow; row++) {
            for (int col = colStart; col <= colEnd; col++) {
                float gridX = col * 2 + 0.5f;
                float gridY = row * 2 + 0.5f;
                float x = gridX * colStepX + gridY * rowStepX + originX;
                float y = gridX * colStepY + gridY * rowStepY + originY;
                int ix = (int) x;
                int iy = (int) y;
                if (ix < 0 || ix >= faceWidth || iy < 0 || iy >= faceHeight) {
                    continue;
                }
                float weight = weightX[ix] * weightY[iy];
                if (!(weight > 0.0f)) {
                    continue;
                }
                // The full-resolution shift is halved into chroma units.
                float shift = (x - zoomCenter) * (zoomAmount * weight) / 2.0f;
                int sx = col - offsetX;
                int sy = row - offsetY;
                int index = row * dstStride + col;
                dstPlaneA[index] = (byte) ImageMath.sampleAlongAxis(srcPlaneA, srcWidth, srcHeight,
                        sx, sy, inv0 * shift, inv3 * shift);
                dstPlaneB[index] = (byte) ImageMath.sampleAlongAxis(srcPlaneB, srcWidth, srcHeight,
                        sx, sy, inv0 * shift, inv3 * shift);
            }
        }
    }
}
