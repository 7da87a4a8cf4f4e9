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
    public final boolean update(int[] iArr, float[] fArr, int i, int i2, long j) {
        float[] fArr2 = new float[3072];
        float[] fArr3 = new float[3072];
        int[] iArr2 = new int[3072];
        int i3 = 0;
        for (int i4 = 0; i4 < i2; i4++) {
            int i5 = i4 * 64;
            // Row band (i4*64/i2, range 0..63) times 48 gives the base offset of that band's
            // cells.
            int i6 = (i5 / i2) * 48;
            for (int i7 = 0; i7 < i; i7++) {
                int cell = StringFormat.scaledIndex(i7, 48, i, i6);
                int i8 = iArr[(i4 * i) + i7];
                // Weights 29, 150 and 77 on bits 0-7, 8-15 and 16-23 sum to 256, so >>8 yields
                // 0..255; all three bytes at 255 give 255.
                fArr2[cell] = fArr2[cell] + ((((i8 & 255) * 29) + (((i8 >> 8) & 255) * 150) + (((i8 >> 16) & 255) * 77)) >> 8);
                iArr2[cell] = iArr2[cell] + 1;
                if (fArr[(i4 * i) + i7] >= 0.7f) {
                    fArr3[cell] = fArr3[cell] + 1.0f;
                    i3++;
                }
            }
        }
        float f = (float) i3 / (i * i2);
        this.coverage = f;
        this.changeRatio = 0.0f;
        // Below 6% high-scoring pixels the frame is rejected and the reference left untouched; a
        // 640×480 frame needs at least 18,432.
        if (f < 0.06f) {
            return false;
        }
        boolean[] zArr = new boolean[3072];
        for (int i9 = 0; i9 < 3072; i9++) {
            int i10 = iArr2[i9];
            if (i10 != 0) {
                fArr2[i9] = fArr2[i9] / i10;
                // A cell is masked when at least half of its pixels scored 0.7 or more.
                if (fArr3[i9] * 2.0f >= i10) {
                    zArr[i9] = true;
                }
            }
        }
        if (this.reference == null) {
            this.reference = fArr2;
            this.referenceMask = zArr;
            this.referenceTime = j;
            return true;
        }
        float[] fArr4 = new float[3072];
        for (int i11 = 0; i11 < 3072; i11++) {
            fArr4[i11] = fArr2[i11] - this.reference[i11];
        }
        float[] fArr5 = (float[]) fArr4.clone();
        Arrays.sort(fArr5);
        // Comparing each difference with the median cancels a uniform brightness shift; only
        // masked cells more than 6 away from it count as changed.
        float f2 = fArr5[fArr5.length / 2];
        int i12 = 0;
        int i13 = 0;
        for (int i14 = 0; i14 < 3072; i14++) {
            if (zArr[i14] || this.referenceMask[i14]) {
                i12++;
                if (Math.abs(fArr4[i14] - f2) > 6.0f) {
                    i13++;
                }
            }
        }
        float f3 = i12 != 0 ? (float) i13 / i12 : 0.0f;
        this.changeRatio = f3;
        // At 1% or more changed cells the reference and its time restart; otherwise the reference
        // ages, and the result turns false once j exceeds referenceTime by more than
        // 45,000,000,000.
        if (f3 >= 0.01f) {
            this.reference = fArr2;
            this.referenceMask = zArr;
            this.referenceTime = j;
        }
        return j - this.referenceTime <= 45000000000L;
    }
}
