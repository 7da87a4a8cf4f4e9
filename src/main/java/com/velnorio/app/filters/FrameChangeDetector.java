/*
 * Decides whether a frame still matches a remembered scene by averaging luminance into a 3072-cell
 * grid and comparing it with a stored reference grid. A per-pixel score array steers it: frames
 * with too few high-scoring pixels are rejected, and only cells mostly high-scoring in either
 * frame take part in the comparison.
 */
package com.velnorio.app.filters;

import java.util.Arrays;

import util.StringFormat;

public final class FrameChangeDetector {

    public float[] reference;

    public boolean[] referenceMask;

    public long referenceTime;

    public float coverage;

    public float changeRatio;

    // Compares a 64x48 luminance grid against the stored reference; returns whether the scene is still considered current
    public final boolean update(int[] pixels, float[] scores, int width, int height, long timestamp) {
        float[] cellLuma = new float[3072];
        float[] cellHighScores = new float[3072];
        int[] cellPixels = new int[3072];
        int highScoreTotal = 0;
        for (int y = 0; y < height; y++) {
            // Row band (y*64/height, range 0..63) times 48 gives the base offset of that band's
            // cells.
            int bandBase = (y * 64 / height) * 48;
            for (int x = 0; x < width; x++) {
                int cell = StringFormat.scaledIndex(x, 48, width, bandBase);
                int pixel = pixels[(y * width) + x];
                // Weights 29, 150 and 77 on bits 0-7, 8-15 and 16-23 sum to 256, so >>8 yields
                // 0..255; all three bytes at 255 give 255.
                cellLuma[cell] = cellLuma[cell] + ((((pixel & 255) * 29) + (((pixel >> 8) & 255) * 150) + (((pixel >> 16) & 255) * 77)) >> 8);
                cellPixels[cell] = cellPixels[cell] + 1;
                if (scores[(y * width) + x] >= 0.7f) {
                    cellHighScores[cell] = cellHighScores[cell] + 1.0f;
                    highScoreTotal++;
                }
            }
        }
        float coverage = (float) highScoreTotal / (width * height);
        this.coverage = coverage;
        this.changeRatio = 0.0f;
        // Below 6% high-scoring pixels the frame is rejected and the reference left untouched; a
        // 640×480 frame needs at least 18,432.
        if (coverage < 0.06f) {
            return false;
        }
        boolean[] mask = new boolean[3072];
        for (int cell = 0; cell < 3072; cell++) {
            int pixelCount = cellPixels[cell];
            if (pixelCount != 0) {
                cellLuma[cell] = cellLuma[cell] / pixelCount;
                // A cell is masked when at least half of its pixels scored 0.7 or more.
                if (cellHighScores[cell] * 2.0f >= pixelCount) {
                    mask[cell] = true;
                }
            }
        }
        if (this.reference == null) {
            this.reference = cellLuma;
            this.referenceMask = mask;
            this.referenceTime = timestamp;
            return true;
        }
        float[] diffs = new float[3072];
        for (int cell = 0; cell < 3072; cell++) {
            diffs[cell] = cellLuma[cell] - this.reference[cell];
        }
        float[] sortedDiffs = diffs.clone();
        Arrays.sort(sortedDiffs);
        // Comparing each difference with the median cancels a uniform brightness shift; only
        // masked cells more than 6 away from it count as changed.
        float median = sortedDiffs[sortedDiffs.length / 2];
        int maskedCells = 0;
        int changedCells = 0;
        for (int cell = 0; cell < 3072; cell++) {
            if (mask[cell] || this.referenceMask[cell]) {
                maskedCells++;
                if (Math.abs(diffs[cell] - median) > 6.0f) {
                    changedCells++;
                }
            }
        }
        float changeRatio = maskedCells != 0 ? (float) changedCells / maskedCells : 0.0f;
        this.changeRatio = changeRatio;
        // At 1% or more changed cells the reference and its time restart; otherwise the reference
        // ages, and the result turns false once timestamp exceeds referenceTime by more than
        // 45,000,000,000.
        if (changeRatio >= 0.01f) {
            this.reference = cellLuma;
            this.referenceMask = mask;
            this.referenceTime = timestamp;
        }
        return timestamp - this.referenceTime <= 45000000000L;
    }
}
