/*
 * Vertical half of the box blur, one column per index: sums 2 * radius + 1 row sums centred on
 * each pixel (rows past either edge repeat the edge row) and divides by the window count through
 * a fixed-point reciprocal: (sum + half) * reciprocal >> 22.
 */
package com.velnorio.app.filters;

public final class BoxAverageTask implements RangeWorker {
    public final int radius;
    public final int height;
    public final int width;
    public final int[] rowSums;
    public final byte[] dst;
    public final int half;
    public final int reciprocal;

    public BoxAverageTask(int radius, int height, int width, int[] rowSums, byte[] dst,
                   int half, int reciprocal) {
        this.radius = radius;
        this.height = height;
        this.width = width;
        this.rowSums = rowSums;
        this.dst = dst;
        this.half = half;
        this.reciprocal = reciprocal;
    }

    @Override
    public final void processRange(int startCol, int endCol) {
        int last = height - 1;
        for (int col = startCol; col < endCol; col++) {
            int sum = 0;
            for (int k = -radius; k <= radius; k++) {
                sum += rowSums[Math.max(0, Math.min(last, k)) * width + col];
            }
            for (int row = 0; row < height; row++) {
                dst[row * width + col] = (byte) ((sum + half) * reciprocal >> 22);
                sum += rowSums[Math.min(last, row + radius + 1) * width + col]
                        - rowSums[Math.max(0, row - radius) * width + col];
            }
        }
    }
}
