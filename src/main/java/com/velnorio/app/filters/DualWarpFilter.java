/*
 * Applies the same warp as the single-plane filter, but on a half-resolution grid where one warp
 * lookup drives two planes. Each half-resolution pixel is lifted to full-resolution coordinates,
 * then warped and affinely mapped there. The point is brought back to half resolution and used to
 * sample both source planes at the same spot. Points the warp leaves unmoved are skipped, so both
 * destination planes keep their existing values there.
 */
package com.velnorio.app.filters;

public final class DualWarpFilter implements RangeWorker {
    public final LiquifyWarper warp;
    public final int rowOffset;
    public final byte[] srcPlaneA;
    public final int srcWidth;
    public final int srcHeight;
    public final byte[] srcPlaneB;
    public final byte[] dstPlaneA;
    public final byte[] dstPlaneB;
    public final int dstStride;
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

    public DualWarpFilter(int rowOffset, int colStart, int colEnd, int colStepX, int rowStepX,
                   int originX, int colStepY, int rowStepY, int originY,
                   LiquifyWarper warp, int[] affine, int offsetX, int offsetY,
                   byte[] dstPlaneA, int dstStride, byte[] srcPlaneA, int srcWidth, int srcHeight,
                   byte[] dstPlaneB, byte[] srcPlaneB) {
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
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.dstPlaneA = dstPlaneA;
        this.dstStride = dstStride;
        this.srcPlaneA = srcPlaneA;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.dstPlaneB = dstPlaneB;
        this.srcPlaneB = srcPlaneB;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        float[] scratch = new float[2];
        // Rows are shifted by rowOffset and end-exclusive; columns run from colStart through
        // colEnd inclusive.
        for (int row = rowOffset + startRow; row < rowOffset + endRow; row++) {
            for (int col = colStart; col <= colEnd; col++) {
                // centre of the 2x2 block in full-resolution coordinates
                float gridX = col * 2 + 0.5f;
                float gridY = row * 2 + 0.5f;
                // Unlike the single-plane filter, gridX and gridY are floats here, so the grid
                // point keeps its half-pixel offset through the warp.
                float x = gridX * colStepX + gridY * rowStepX + originX;
                float y = gridX * colStepY + gridY * rowStepY + originY;
                warp.warpPoint(x, y, scratch);
                if (scratch[0] == x && scratch[1] == y) {
                    continue;
                }
                x = affine[0] * scratch[0] + affine[1] * scratch[1] + affine[2];
                y = affine[3] * scratch[0] + affine[4] * scratch[1] + affine[5];
                // This inverts the lift above: full-resolution 10.5 becomes (10.5 - 0.5) / 2 =
                // 5.0, so a point that maps onto a block centre lands exactly on a half-resolution
                // pixel.
                x = (x - 0.5f) / 2.0f;
                y = (y - 0.5f) / 2.0f;
                // The offsets are subtracted after halving, so they are in half-resolution units.
                x -= offsetX;
                y -= offsetY;
                // Both planes share the destination index and one source width and height, so they
                // must have the same layout.
                int index = row * dstStride + col;
                int sample = ImageMath.sampleBilinear(srcPlaneA, srcWidth, srcHeight, x, y);
                dstPlaneA[index] = (byte) sample;
                sample = ImageMath.sampleBilinear(srcPlaneB, srcWidth, srcHeight, x, y);
                dstPlaneB[index] = (byte) sample;
            }
        }
    }
}
