/*
 * Source of one int reading, polled by FrameFilter for the phone's pressure level.
 */
package com.velnorio.app.filters;

public interface IntProvider {
    int getAsInt();
}
