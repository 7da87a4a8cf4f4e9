/*
 * Holds five strength values, each clamped into 0..1 on construction, and reports whether any of
 * them is switched on.
 */
package com.velnorio.app.filters;

public final class StrengthFactors {
    public final float alpha;
    public final float beta;
    public final float gamma;
    public final float delta;
    public final float epsilon;

    public StrengthFactors(float alpha, float beta, float gamma, float delta, float epsilon) {
        this.alpha = ImageMath.clampUnit(alpha);
        this.beta = ImageMath.clampUnit(beta);
        this.gamma = ImageMath.clampUnit(gamma);
        this.delta = ImageMath.clampUnit(delta);
        this.epsilon = ImageMath.clampUnit(epsilon);
    }

    /**
     * A value of 0.001 or below counts as off; negative inputs have already been clamped to 0.
     */
    public final boolean isActive() {
        return alpha > 0.001f
                || beta > 0.001f
                || gamma > 0.001f
                || delta > 0.001f
                || epsilon > 0.001f;
    }
}
