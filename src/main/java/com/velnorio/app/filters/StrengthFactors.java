/*
 * Holds five strength values, each clamped into 0..1 on construction, and reports whether any of
 * them is switched on.
 */
package com.velnorio.app.filters;

public final class StrengthFactors {
    public final float faceSlim;
    public final float eyeEnlarge;
    public final float gamma;
    public final float faceTone;
    public final float epsilon;

    public StrengthFactors(float faceSlim, float eyeEnlarge, float gamma, float faceTone, float epsilon) {
        this.faceSlim = ImageMath.clampUnit(faceSlim);
        this.eyeEnlarge = ImageMath.clampUnit(eyeEnlarge);
        this.gamma = ImageMath.clampUnit(gamma);
        this.faceTone = ImageMath.clampUnit(faceTone);
        this.epsilon = ImageMath.clampUnit(epsilon);
    }

    /**
     * A value of 0.001 or below counts as off; negative inputs have already been clamped to 0.
     */
    public final boolean isActive() {
        return faceSlim > 0.001f
                || eyeEnlarge > 0.001f
                || gamma > 0.001f
                || faceTone > 0.001f
                || epsilon > 0.001f;
    }
}
