/*
 * Face-slim warp of a band of luma rows. Each frame pixel is mapped into face space by the
 * six-entry rotation (colStep/rowStep/origin), where the slim stretches x around zoomCenter by
 * zoomAmount times the product of the column and row weights, as in LiquifyWarper. That face-space
 * x shift is carried back to the frame through the first column of the inverse rotation (inv0,
 * inv3), which always points along one axis, and the pixel is resampled along that axis from the
 * crop snapshot. Pixels with zero weight keep their value.
 */
package com.velnorio.app.filters;

public final class SlimLumaTask implements RangeWorker {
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
    public final byte[] dstPlane;
    public final int dstStride;
    public final byte[] srcPlane;
    public final int srcWidth;
    public final int srcHeight;
    public final int offsetX;
    public final int offsetY;
    public final int inv0;
    public final int inv3;

    public SlimLumaTask(int rowOffset, int colStart, int colEnd, int colStepX, int rowStepX,
                 int originX, int colStepY, int rowStepY, int originY, int faceWidth, int faceHeight,
                 float[] weightX, float[] weightY, float zoomCenter, float zoomAmount,
                 byte[] dstPlane, int dstStride, byte[] srcPlane, int srcWidth, int srcHeight,
                 int offsetX, int offsetY, int inv0, int inv3) {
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
        this.dstPlane = dstPlane;
        this.dstStride = dstStride;
        this.srcPlane = srcPlane;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.inv0 = inv0;
        this.inv3 = inv3;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        for (int row = rowOffset + startRow; row < rowOffset + endRow; row++) {
            for (int col = colStart; col <= colEnd; col++) {
                int x = col * colStepX + row * rowStepX + originX;
                int y = col * colStepY + row * rowStepY + originY;
                if (x < 0 || x >= faceWidth || y < 0 || y >= faceHeight) {
                    continue;
                }
                float weight = weightX[x] * weightY[y];
                if (!(weight > 0.0f)) {
                    continue;
                }
                // Same source point as LiquifyWarper's zoom: (x - c) * (1 + k) + c - x.
                float shift = (x - zoomCenter) * (zoomAmount * weight);
                dstPlane[row * dstStride + col] = (byte) ImageMath.sampleAlongAxis(srcPlane,
                        srcWidth, srcHeight, col - offsetX, row - offsetY, inv0 * shift, inv3 * shift);
            }
        }
    }
}
