/*
 * Static helpers for the filters: clamping, fixed-point sampling of 8-bit planes, a half-period
 * sine table, a point-in-polygon test and ordering of interleaved x,y arrays by x.
 */
package com.velnorio.app.filters;

import java.util.Arrays;

public abstract class ImageMath {
    /**
     * Entry i holds sin(i*pi/64) for i = 0..64, covering 0 to pi inclusive; the static block below
     * fills it.
     */
    public static final float[] sinTable = new float[65];

    public static float clampUnit(float v) {
        return v < 0.0f ? 0.0f : (v > 1.0f ? 1.0f : v);
    }

    /** Bilinear sample of an 8-bit plane using 8-bit fixed-point weights. */
    public static int sampleBilinear(byte[] data, int width, int height, float x, float y) {
        // Coordinates are clamped to the plane first, so an out-of-range sample repeats the
        // nearest edge pixel.
        if (x < 0.0f) {
            x = 0.0f;
        } else if (x > width - 1) {
            x = width - 1;
        }
        if (y < 0.0f) {
            y = 0.0f;
        } else if (y > height - 1) {
            y = height - 1;
        }
        int x0 = (int) x;
        int y0 = (int) y;
        // At the last column or row the neighbour falls back to the same pixel, keeping every
        // index inside the plane.
        int x1 = x0 + 1 >= width ? x0 : x0 + 1;
        int y1 = y0 + 1 >= height ? y0 : y0 + 1;
        // Fractions become weights out of 256, and the four products sum to 65536, so adding 32768
        // and shifting by 16 rounds to nearest. For example, fx = fy = 128 with only p11 = 255
        // gives (128*128*255 + 32768) >> 16 = 64.
        int fx = (int) ((x - x0) * 256.0f);
        int fy = (int) ((y - y0) * 256.0f);
        int p00 = data[y0 * width + x0] & 255;
        int p10 = data[y0 * width + x1] & 255;
        int p01 = data[y1 * width + x0] & 255;
        int p11 = data[y1 * width + x1] & 255;
        return (fy * (fx * p11 + (256 - fx) * p01)
                + (256 - fy) * (fx * p10 + (256 - fx) * p00) + 32768) >> 16;
    }

    static {
        for (int i = 0; i <= 64; i++) {
            sinTable[i] = (float) Math.sin(i * Math.PI / 64.0);
        }
    }

    /** Even-odd ray casting test against a polygon given as x,y pairs. */
    public static boolean isInsidePolygon(float px, float py, float[] corners) {
        boolean inside = false;
        int count = corners.length / 2;
        int prev = count - 1;
        for (int cur = 0; cur < count; cur++) {
            float x1 = corners[cur * 2];
            float y1 = corners[cur * 2 + 1];
            float x2 = corners[prev * 2];
            float y2 = corners[prev * 2 + 1];
            // The first test holds only when the edge straddles py, so y2 - y1 is never zero in
            // the division. The quotient gives the edge's x at height py, and the edge counts when
            // that x lies right of px.
            if ((y1 > py) != (y2 > py)
                    && px < x1 + (py - y1) * (x2 - x1) / (y2 - y1)) {
                inside = !inside;
            }
            prev = cur;
        }
        return inside;
    }

    public static boolean hasPoints(float[] pts, int wantPoints) {
        // A null array gives false; otherwise it needs at least wantPoints x,y pairs.
        return pts != null && pts.length >= wantPoints * 2;
    }

    public static float[] sortedByX(float[] pts) {
        int n = pts.length / 2;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Arrays.sort on objects is stable, so points with equal x keep their input order.
        Arrays.sort(order, new IndexXComparator(pts));
        float[] sorted = new float[pts.length];
        for (int i = 0; i < n; i++) {
            sorted[i * 2] = pts[order[i] * 2];
            sorted[i * 2 + 1] = pts[order[i] * 2 + 1];
        }
        return sorted;
    }

    /**
     * Linear sample of an 8-bit plane offset from (x, y) along one axis:
     * horizontally when {@code dx} is non-zero, otherwise vertically by {@code dy}.
     */
    public static int sampleAlongAxis(byte[] data, int width, int height, int x, int y, float dx, float dy) {
        int p0;
        int p1;
        int frac;
        if (dx != 0.0f) {
            float sx = x + dx;
            if (sx < 0.0f) {
                sx = 0.0f;
            } else if (sx > width - 1) {
                sx = width - 1;
            }
            int ix = (int) sx;
            // ix is capped at width - 2 so that ix + 1 is a valid column; at the right edge, sx =
            // width - 1 gives frac = 256 and returns exactly the last pixel.
            if (ix > width - 2) {
                ix = width - 2;
            }
            if (ix < 0) {
                ix = 0;
            }
            frac = (int) ((sx - ix) * 256.0f);
            p0 = data[y * width + ix] & 255;
            p1 = data[y * width + (ix + 1 < width ? ix + 1 : ix)] & 255;
        } else {
            float sy = y + dy;
            if (sy < 0.0f) {
                sy = 0.0f;
            } else if (sy > height - 1) {
                sy = height - 1;
            }
            int iy = (int) sy;
            if (iy > height - 2) {
                iy = height - 2;
            }
            if (iy < 0) {
                iy = 0;
            }
            frac = (int) ((sy - iy) * 256.0f);
            p0 = data[iy * width + x] & 255;
            p1 = data[(iy + 1 < height ? iy + 1 : iy) * width + x] & 255;
        }
        // The two weights sum to 256, and adding 128 before the shift rounds to nearest.
        return (p1 * frac + (256 - frac) * p0 + 128) >> 8;
    }
}
