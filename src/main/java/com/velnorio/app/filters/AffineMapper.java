/*
 * Converts points between world space and a local frame at (originX, originY). mapToWorld applies
 * [m00 m01; m10 m11], and mapToLocal applies its transpose, which inverts it only for a rotation
 * like the one fitTransform builds.
 */
package com.velnorio.app.filters;

public final class AffineMapper {
    public float m00;
    public float m01;
    public float m10;
    public float m11;
    public float originX;
    public float originY;
    public float spanX;
    public float spanY;

    public final float mapToLocalX(float x, float y) {
        return (x - originX) * m00 + (y - originY) * m10;
    }

    public final float mapToLocalY(float x, float y) {
        return (x - originX) * m01 + (y - originY) * m11;
    }

    public final float mapToWorldX(float lx, float ly) {
        return originX + lx * m00 + ly * m01;
    }

    public final float mapToWorldY(float lx, float ly) {
        return originY + lx * m10 + ly * m11;
    }
}
