/*
 * Holds the parameters of a liquify warp, a horizontal zoom masked by two weight grids plus a list
 * of circular pulls, and maps one point at a time through them.
 */
package com.velnorio.app.filters;

public final class LiquifyWarper {
    public float strength;
    public int controlCount;
    public float[] controlX;
    public float[] controlY;
    public float[] radiusSq;
    public float[] weightX;
    public float[] weightY;
    public float zoomAmount;
    public float zoomCenter;
    public float halfWidth;

    /**
     * Stretches x around {@code zoomCenter} where the weight grids are positive,
     * then applies each control point's radial pull in turn, writing the result
     * into {@code out}.
     */
    public final void warpPoint(float x, float y, float[] out) {
        if (zoomAmount > 0.0f) {
            // The cast truncates toward zero, so -0.5 becomes 0 and still passes the bounds check.
            int ix = (int) x;
            int iy = (int) y;
            if (ix >= 0 && ix < weightX.length && iy >= 0 && iy < weightY.length) {
                float weight = weightX[ix] * weightY[iy];
                if (weight > 0.0f) {
                    float factor = zoomAmount * weight;
                    x = (x - zoomCenter) * (1.0f + factor) + zoomCenter;
                }
            }
        }
        for (int n = 0; n < controlCount; n++) {
            float dx = x - controlX[n];
            float dy = y - controlY[n];
            float distSq = dx * dx + dy * dy;
            float maxDistSq = radiusSq[n];
            if (distSq < maxDistSq) {
                // falloff falls from 1 at the control point to 0 at its radius; with strength 0.5 a
                // point at the centre is scaled by 0.5, while one at the radius stays put. Each
                // pull acts on the point as already moved by earlier pulls.
                float falloff = 1.0f - distSq / maxDistSq;
                float scale = 1.0f - strength * falloff * falloff;
                x = dx * scale + controlX[n];
                y = dy * scale + controlY[n];
            }
        }
        out[0] = x;
        out[1] = y;
    }
}
