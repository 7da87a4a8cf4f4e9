/*
 * First pass of the skin path, one chroma row per index. For each chroma pixel it writes two
 * half-resolution planes: an edge-preserving smoothed luma (a 3x3 mean of the 2x2 luma averages
 * around the pixel, each neighbour weighted by how close its luma is to the centre's) and a skin
 * weight 0..255 from the pixel's U and V.
 */
package com.velnorio.app.filters;

public final class BilateralTask implements RangeWorker {
    public final int width;
    public final byte[] lumaOut;
    public final byte[] yPlane;
    public final int yWidth;
    public final int yHeight;
    public final byte[] skinOut;
    public final byte[] uPlane;
    public final byte[] vPlane;

    public BilateralTask(int width, byte[] lumaOut, byte[] yPlane, int yWidth, int yHeight,
                  byte[] skinOut, byte[] uPlane, byte[] vPlane) {
        this.width = width;
        this.lumaOut = lumaOut;
        this.yPlane = yPlane;
        this.yWidth = yWidth;
        this.yHeight = yHeight;
        this.skinOut = skinOut;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        int lastRow = (yHeight + 1) / 2 - 1;
        for (int row = startRow; row < endRow; row++) {
            for (int col = 0; col < width; col++) {
                int index = row * width + col;
                int center = BeautyProcessor.averageLuma(yPlane, yWidth, yHeight, col * 2, row * 2);
                // Range weight falls linearly from 32 at equal luma to 0 at a difference of 32,
                // so neighbours across an edge do not take part.
                int sum = center * 32;
                int weights = 32;
                for (int ny = Math.max(0, row - 1); ny <= Math.min(lastRow, row + 1); ny++) {
                    for (int nx = Math.max(0, col - 1); nx <= Math.min(width - 1, col + 1); nx++) {
                        if (nx == col && ny == row) {
                            continue;
                        }
                        int neighbour = BeautyProcessor.averageLuma(yPlane, yWidth, yHeight, nx * 2, ny * 2);
                        int weight = 32 - Math.abs(neighbour - center);
                        if (weight > 0) {
                            sum += neighbour * weight;
                            weights += weight;
                        }
                    }
                }
                lumaOut[index] = (byte) ((sum + weights / 2) / weights);
                // Skin is full inside U 77..127 and V 133..173 and fades out over ten steps
                // beyond either range.
                int u = uPlane[index] & 255;
                int v = vPlane[index] & 255;
                int du = Math.max(0, Math.max(77 - u, u - 127));
                int dv = Math.max(0, Math.max(133 - v, v - 173));
                skinOut[index] = (byte) BeautyProcessor.clampInt(255 - (du + dv) * 26, 255);
            }
        }
    }
}
