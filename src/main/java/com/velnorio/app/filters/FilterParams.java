/*
 * Holds filter settings as floats plus a preset index and strength, with clamping helpers and two
 * summary tests: the largest of eight strengths plus the active preset's, and whether any of
 * thirteen other amounts is above 0.001 in size.
 */
package com.velnorio.app.filters;

public final class FilterParams {
    /**
     * Six preset rows of 14 values: nine in the 0..255 range followed by five fractions.
     */
    public static final float[][] presets = {new float[]{200.0f, 96.0f, 102.0f, 240.0f, 132.0f, 132.0f, 168.0f, 112.0f, 96.0f, 0.55f, 0.35f, 0.3f, 0.25f, 0.2f}, new float[]{196.0f, 52.0f, 94.0f, 238.0f, 108.0f, 140.0f, 176.0f, 94.0f, 120.0f, 0.75f, 0.5f, 0.45f, 0.35f, 0.25f}, new float[]{232.0f, 90.0f, 70.0f, 250.0f, 132.0f, 106.0f, 192.0f, 112.0f, 76.0f, 0.75f, 0.5f, 0.4f, 0.3f, 0.25f}, new float[]{226.0f, 118.0f, 96.0f, 250.0f, 150.0f, 118.0f, 200.0f, 138.0f, 100.0f, 0.65f, 0.5f, 0.4f, 0.25f, 0.2f}, new float[]{170.0f, 14.0f, 40.0f, 220.0f, 96.0f, 100.0f, 140.0f, 80.0f, 70.0f, 0.9f, 0.4f, 0.4f, 0.6f, 0.35f}, new float[]{140.0f, 30.0f, 86.0f, 212.0f, 98.0f, 130.0f, 122.0f, 68.0f, 112.0f, 0.85f, 0.45f, 0.55f, 0.5f, 0.3f}};

    public float[] colors;
    public float brightness;
    public float smoothing;
    public float rosy;
    public float whitening;
    public float sharpness;
    public float lipTint;
    public float blush;
    public float acne;
    public float contour;
    public float eyeEnlarge;
    public float faceSlim;
    public float chinShrink;
    public float noseSlim;
    public float jawSlim;
    public float cheekSlim;
    public float shortFace;
    public float mouthSize;
    public float lipThickness;
    public float forehead;
    public float eyeAngle;
    public float chinLength;
    public float browHeight;
    public int presetIndex;
    public float presetStrength;

    // Clamps to [-1, 1]; NaN becomes 0
    public static float clampSigned(float f) {
        if (f > 1.0f) {
            return 1.0f;
        }
        if (f < -1.0f) {
            return -1.0f;
        }
        // f == f is false only for NaN, which fails both range tests above and so ends here.
        if (f == f) {
            return f;
        }
        return 0.0f;
    }

    // Clamps to [0, 1]; NaN becomes 0
    public static float clampUnit(float f) {
        // Negative input also fails this test and returns 0.
        if (f > 0.0f) {
            return Math.min(f, 1.0f);
        }
        return 0.0f;
    }

    /**
     * Largest of the eight strength fields, with presetStrength counted only when presetIndex > 0;
     * smoothing 0.4, presetIndex 0 and presetStrength 0.9, with the rest lower, give 0.4.
     */
    public final float maxStrength() {
        return Math.max(Math.max(Math.max(this.smoothing, this.rosy), Math.max(this.whitening, this.sharpness)), Math.max(Math.max(Math.max(this.lipTint, this.blush), Math.max(this.acne, this.contour)), this.presetIndex > 0 ? this.presetStrength : 0.0f));
    }

    /**
     * The first seven amounts count only when positive, so a negative eyeEnlarge is ignored; the
     * last six are tested by magnitude and count in either direction.
     */
    public final boolean hasEffects() {
        return this.eyeEnlarge > 0.001f || this.faceSlim > 0.001f || this.chinShrink > 0.001f || this.noseSlim > 0.001f || this.jawSlim > 0.001f || this.cheekSlim > 0.001f || this.shortFace > 0.001f || Math.abs(this.mouthSize) > 0.001f || Math.abs(this.lipThickness) > 0.001f || Math.abs(this.forehead) > 0.001f || Math.abs(this.eyeAngle) > 0.001f || Math.abs(this.chinLength) > 0.001f || Math.abs(this.browHeight) > 0.001f;
    }
}
