/*
 * Mutable state FaceAnalyzer keeps as personTracker; FaceAnalyzerTask's release path closes and
 * clears its tracker.
 */
package com.velnorio.app.filters;

import tracking.Tracker;

public final class TrackingState {

    public volatile long lastPersonNanos;

    public Tracker tracker;

    public long lastLogNanos;

    public boolean failureLogged;

    public final FrameChangeDetector changeDetector = new FrameChangeDetector();

    public int[] pixels = new int[0];

    public float[] scores = new float[0];
}
