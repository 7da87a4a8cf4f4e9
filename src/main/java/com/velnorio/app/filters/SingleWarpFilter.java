/*
 * Re-renders a band of rows of one 8-bit plane through the liquify warp. Each destination pixel
 * becomes a point on an integer grid and is pushed through LiquifyWarper. The result is mapped by
 * the six-entry affine array, shifted by the offsets and bilinearly sampled from the source plane.
 * Pixels the warp leaves exactly in place are skipped, so the destination keeps whatever value it
 * already held there.
 */
package com.velnorio.app.filters;

public final class SingleWarpFilter implements RangeWorker {
    public final int rowOffset;
    public final byte[] srcPlane;
    public final int srcWidth;
    public final int srcHeight;
    public final byte[] dstPlane;
    public final int dstStride;
    public final LiquifyWarper warp;
    public final int colStart;
    public final int colEnd;
    public final int rowStepX;
    public final int rowStepY;
    public final int colStepX;
    public final int colStepY;
    public final int originX;
    public final int originY;
    public final int[] affine;
    public final int offsetX;
    public final int offsetY;

    public SingleWarpFilter(int rowOffset, int colStart, int colEnd, int colStepX, int rowStepX,
                     int originX, int colStepY, int rowStepY, int originY,
                     LiquifyWarper warp, int[] affine, byte[] dstPlane, int dstStride,
                     byte[] srcPlane, int srcWidth, int srcHeight, int offsetX, int offsetY) {
        this.rowOffset = rowOffset;
        this.colStart = colStart;
        this.colEnd = colEnd;
        this.rowStepX = rowStepX;
        this.colStepX = colStepX;
        this.originX = originX;
        this.rowStepY = rowStepY;
        this.colStepY = colStepY;
        this.originY = originY;
        this.warp = warp;
        this.affine = affine;
        this.dstPlane = dstPlane;
        this.dstStride = dstStride;
        this.srcPlane = srcPlane;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        float[] scratch = new float[2];
        for (int row = rowOffset + startRow; row < rowOffset + endRow; row++) {
            for (int col = colStart; col <= colEnd; col++) {
                // The products and the sum are computed in int and only then widened to float, so
                // the grid point always has whole-number coordinates.
                float x = col * colStepX + row * rowStepX + originX;
                float y = col * colStepY + row * rowStepY + originY;
                warp.warpPoint(x, y, scratch);
                // Exact float equality means only points the warper returned untouched are
                // skipped; any pull, however small, forces a resample.
                if (scratch[0] == x && scratch[1] == y) {
                    continue;
                }
                // affine is read as a row-major 2x3 matrix [a b c; d e f] applied to the warped
                // point, before offsetX and offsetY move it into the source plane's frame.
                float outX = affine[0] * scratch[0] + affine[1] * scratch[1] + affine[2];
                float outY = affine[3] * scratch[0] + affine[4] * scratch[1] + affine[5];
                // The write goes to the pixel's own grid position, not the warped one, with rows
                // dstStride entries apart.
                int index = row * dstStride + col;
                float sourceX = outX - offsetX;
                float sourceY = outY - offsetY;
                int sample = ImageMath.sampleBilinear(srcPlane, srcWidth, srcHeight,
                        sourceX, sourceY);
                dstPlane[index] = (byte) sample;
            }
        }
    }
}
