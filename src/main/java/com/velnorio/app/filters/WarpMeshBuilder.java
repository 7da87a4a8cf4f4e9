/*
 * Builds the inputs of a shape-driven warp. fitTransform derives a local frame and size from point
 * outlines, and the instance methods collect up to 40 entries, each holding a world position, a
 * length and a world direction tagged with a type code. Callers give positions and directions in
 * the shape-aligned local frame, and AffineMapper converts them. addCrossings places a segment
 * where the outline reaches a chosen height on each side, bounded by pivot and slack. Every
 * addition passes through addEntry, which silently drops entries that are invalid or beyond
 * capacity.
 */
package com.velnorio.app.filters;

public final class WarpMeshBuilder {
    /**
     * Holds the type code of each entry, 0 for segments and 4 for points; only the first count
     * slots are meaningful.
     */
    public final int[] types = new int[40];
    // per entry: world x, world y, length, direction x, direction y, local y axis x, local y axis y
    public final float[][] entries;
    public int count;
    public float pivot;
    /**
     * When positive, this shortens a segment's reach so it stays 1.5 times slack away from pivot
     * along local x.
     */
    public float slack;

    public WarpMeshBuilder() {
        entries = new float[40][7];
    }

    /**
     * Builds the local frame of a shape. The origin is the centroid of
     * {@code shape[0]}; when {@code shape[1]} and {@code shape[2]} each hold at
     * least three points, the local x axis runs along the line between their
     * centroids and the origin moves to its midpoint. Also records the local x
     * extent and the largest local y of {@code shape[0]}.
     */
    public static AffineMapper fitTransform(float[][] shape) {
        AffineMapper mapper = new AffineMapper();
        mapper.m00 = 1.0f;
        mapper.m01 = 0.0f;
        mapper.m10 = 0.0f;
        mapper.m11 = 1.0f;
        float[] anchor = centroidOf(shape[0]);
        mapper.originX = anchor[0];
        mapper.originY = anchor[1];
        if (hasThreePoints(shape[1]) && hasThreePoints(shape[2])) {
            float[] start = centroidOf(shape[1]);
            float[] end = centroidOf(shape[2]);
            float dx = end[0] - start[0];
            float dy = end[1] - start[1];
            // The flip makes the axis always point toward positive world x, so the frame does not
            // depend on which group is the start and which the end.
            if (dx < 0.0f) {
                dx = -dx;
                dy = -dy;
            }
            float len = (float) Math.hypot(dx, dy);
            // Centroids closer than 1 unit keep the identity frame around shape[0]'s centroid
            // rather than taking a direction from a near-zero vector.
            if (len > 1.0f) {
                mapper.m00 = dx / len;
                mapper.m10 = dy / len;
                // Setting m01 = -m10 and m11 = m00 yields an orthonormal rotation, so mapToLocal
                // exactly inverts mapToWorld.
                mapper.m01 = -mapper.m10;
                mapper.m11 = mapper.m00;
                mapper.originX = (start[0] + end[0]) / 2.0f;
                mapper.originY = (start[1] + end[1]) / 2.0f;
            }
        }
        // The extents start at 0, so the origin always lies inside them and spanY is never
        // negative.
        float minX = 0.0f;
        float maxX = 0.0f;
        float maxY = 0.0f;
        float[] pts = shape[0];
        for (int i = 0; i + 1 < pts.length; i += 2) {
            float lx = mapper.mapToLocalX(pts[i], pts[i + 1]);
            minX = Math.min(minX, lx);
            maxX = Math.max(maxX, lx);
            maxY = Math.max(maxY, mapper.mapToLocalY(pts[i], pts[i + 1]));
        }
        mapper.spanX = maxX - minX;
        mapper.spanY = maxY;
        return mapper;
    }

    public static float[] centroidOf(float[] pts) {
        float sx = 0.0f;
        float sy = 0.0f;
        int n = pts.length / 2;
        for (int i = 0; i < n; i++) {
            sx += pts[i * 2];
            sy += pts[i * 2 + 1];
        }
        // With no points, n is 0 and float division yields NaN for both coordinates.
        return new float[]{sx / n, sy / n};
    }

    public static boolean hasThreePoints(float[] pts) {
        return pts != null && pts.length >= 6;
    }

    /**
     * Among the points on one side of the local y axis, finds the local x at
     * which the outline reaches local height {@code targetY}, interpolating
     * between the nearest points below and above it.
     */
    public static float findCrossing(float[] pts, AffineMapper mapper, boolean positiveSide, float targetY) {
        // With -Float.MAX_VALUE here and Float.MAX_VALUE below, any finite height beats the
        // starting values.
        float bestBelow = -Float.MAX_VALUE;
        float xBelow = Float.NaN;
        float bestAbove = Float.MAX_VALUE;
        float xAbove = Float.NaN;
        for (int i = 0; i + 1 < pts.length; i += 2) {
            float lx = mapper.mapToLocalX(pts[i], pts[i + 1]);
            float ly = mapper.mapToLocalY(pts[i], pts[i + 1]);
            // Points whose lx is exactly 0 count on the negative side.
            if ((lx > 0.0f) == positiveSide) {
                // A point exactly at targetY satisfies both tests, making the gap zero, so the gap
                // check below returns its x.
                if (ly <= targetY && ly > bestBelow) {
                    bestBelow = ly;
                    xBelow = lx;
                }
                if (ly >= targetY && ly < bestAbove) {
                    bestAbove = ly;
                    xAbove = lx;
                }
            }
        }
        // NaN means no point was found below; xAbove is returned, and it is NaN as well when that
        // side is empty.
        if (Float.isNaN(xBelow)) {
            return xAbove;
        }
        if (Float.isNaN(xAbove) || bestAbove - bestBelow < 0.001f) {
            return xBelow;
        }
        // For example, a point below at (lx 4, ly 2) and one above at (lx 8, ly 6) with targetY 3
        // give 1*4/4 + 4 = 5.
        return (targetY - bestBelow) * (xAbove - xBelow) / (bestAbove - bestBelow) + xBelow;
    }

    /** Extent of the points along the mapper's local x axis. */
    public static float localWidth(float[] pts, AffineMapper mapper) {
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < pts.length; i += 2) {
            float lx = mapper.mapToLocalX(pts[i], pts[i + 1]);
            minX = Math.min(minX, lx);
            maxX = Math.max(maxX, lx);
        }
        return maxX - minX;
    }

    public final void addCrossings(AffineMapper mapper, float[] points, float ly0,
                              float xSign, float ySign, float maxFraction, float strength) {
        if (strength <= 0.001f) {
            return;
        }
        int iteration = 0;
        // Iteration 0 searches the negative side and pushes along +xSign; iteration 1 searches the
        // positive side and pushes along -xSign, mirroring the pair.
        while (iteration < 2) {
            // ly0 is a fraction of the shape's height: 0.5 with spanY 80 probes local y 40.
            float localY = ly0 * mapper.spanY;
            float crossingX = findCrossing(points, mapper, iteration == 1, localY);
            if (!Float.isNaN(crossingX)) {
                float reach;
                if (slack > 0.0f) {
                    // For example, spanX 100, maxFraction 0.2, crossingX 30, pivot 0 and slack 10
                    // give min(20, 30 - 15) = 15.
                    reach = Math.min(mapper.spanX * maxFraction, Math.abs(crossingX - pivot) - slack * 1.5f);
                } else {
                    reach = mapper.spanX * maxFraction;
                }
                // A reach of 1 or less is dropped here, matching addEntry's own length check.
                if (reach > 1.0f) {
                    float dx = (iteration == 1 ? -1.0f : 1.0f) * xSign
                            * mapper.spanX * strength;
                    float dy = (-ySign) * mapper.spanY * strength;
                    addSegment(mapper, crossingX, localY, reach, dx, dy);
                }
            }
            iteration++;
        }
    }

    /**
     * Adds a type-4 entry whose direction is the local y axis scaled by strength; the unscaled
     * axis is stored in slots 5 and 6.
     */
    public final void addPoint(AffineMapper mapper, float lx, float ly, float length, float strength) {
        int index = count;
        addEntry(4, mapper.mapToWorldX(lx, ly), mapper.mapToWorldY(lx, ly), length,
                strength * mapper.m01, strength * mapper.m11);
        // This runs only if addEntry accepted the entry; segment entries leave slots 5 and 6 as
        // they were.
        if (count > index) {
            entries[index][5] = mapper.m01;
            entries[index][6] = mapper.m11;
        }
    }

    public final void addEntry(int type, float worldX, float worldY, float length, float dirX, float dirY) {
        // Rejects the entry when the table is full, when length is not above 1 (NaN included), or
        // when any position or direction is NaN, which the sum exposes in one test.
        if (count >= 40 || !(length > 1.0f) || Float.isNaN(worldX + worldY + dirX + dirY)) {
            return;
        }
        types[count] = type;
        entries[count][0] = worldX;
        entries[count][1] = worldY;
        entries[count][2] = length;
        entries[count][3] = dirX;
        entries[count][4] = dirY;
        count++;
    }

    public final void addSegment(AffineMapper mapper, float lx, float ly, float length, float dx, float dy) {
        // The direction is rotated from local to world without adding the origin, since it is a
        // vector rather than a point.
        addEntry(0, mapper.mapToWorldX(lx, ly), mapper.mapToWorldY(lx, ly), length,
                mapper.m00 * dx + mapper.m01 * dy, dx * mapper.m10 + dy * mapper.m11);
    }
}
