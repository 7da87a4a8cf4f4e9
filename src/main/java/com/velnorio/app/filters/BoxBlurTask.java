/*
 * Horizontal half of the box blur, one row per index: each entry of the int output holds the sum
 * of the 2 * radius + 1 source pixels centred on it in its row. Columns past either edge repeat
 * the edge pixel, so every sum has the same count.
 */
package com.velnorio.app.filters;

public final class BoxBlurTask implements RangeWorker {
    public final int width;
    public final int radius;
    public final byte[] src;
    public final int[] rowSums;

    public BoxBlurTask(int width, int radius, byte[] src, int[] rowSums) {
        this.width = width;
        this.radius = radius;
        this.src = src;
        this.rowSums = rowSums;
    }

    @Override
    public final void processRange(int startRow, int endRow) {
        int last = width - 1;
        for (int row = startRow; row < endRow; row++) {
            int base = row * width;
            int sum = 0;
            for (int k = -radius; k <= radius; k++) {
                sum += src[base + Math.max(0, Math.min(last, k))] & 255;
            }
            for (int col = 0; col < width; col++) {
                rowSums[base + col] = sum;
                // Slide the window one column right: add the entering pixel, drop the leaving one.
                sum += (src[base + Math.min(last, col + radius + 1)] & 255)
                        - (src[base + Math.max(0, col - radius)] & 255);
            }
        }
    }
}
