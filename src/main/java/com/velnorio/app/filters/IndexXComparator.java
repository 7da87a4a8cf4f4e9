/*
 * Orders point indices by x in an interleaved x,y array, so index i is compared by xs[2i].
 */
package com.velnorio.app.filters;

import java.util.Comparator;

public final class IndexXComparator implements Comparator<Integer> {
    public final float[] xs;

    public IndexXComparator(float[] xs) {
        this.xs = xs;
    }

    @Override
    public final int compare(Integer i, Integer j) {
        return Float.compare(xs[i * 2], xs[j * 2]);
    }
}
