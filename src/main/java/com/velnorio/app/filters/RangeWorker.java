/*
 * Callback for a half-open index range, start inclusive and end exclusive.
 */
package com.velnorio.app.filters;

public interface RangeWorker {
    void processRange(int start, int end);
}
