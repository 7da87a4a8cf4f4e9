/*
 * Mutable state FaceAnalyzer keeps as personTracker; FaceAnalyzerTask's release path closes and
 * clears its tracker.
 */
package com.velnorio.app.filters;

import tracking.Tracker;

public final class TrackingState {

    public volatile long frameTime;

    public Tracker tracker;

    public long lastUpdate;

    public boolean active;

    public final FrameChangeDetector mediaMetadataRetriever = new FrameChangeDetector();

    public int[] pixels = new int[0];

    public float[] scale = new float[0];
}
