/*
 * Runnable that performs one FaceAnalyzer job chosen by action: 0 releases the detector and the
 * person tracker, while any other value runs one detection pass and then resets the analyzer's
 * timing and busy state.
 */
package com.velnorio.app.filters;

import android.util.Log;

import tasks.BaseTask;

public final class FaceAnalyzerTask implements Runnable {

    public final int action;

    public final FaceAnalyzer analyzer;

    public FaceAnalyzerTask(FaceAnalyzer faceAnalyzer, int action) {
        this.action = action;
        this.analyzer = faceAnalyzer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // Releases the detector and the tracker
                FaceAnalyzer faceAnalyzer = this.analyzer;
                // Close failures are swallowed so the field is nulled either way.
                try {
                    BaseTask detector = faceAnalyzer.detector;
                    if (detector != null) {
                        detector.close();
                    }
                } catch (Throwable e) {
                }
                faceAnalyzer.detector = null;
                TrackingState trackingState = faceAnalyzer.personTracker;
                if (trackingState != null) {
                    try {
                        BaseTask tracker = trackingState.tracker;
                        if (tracker != null) {
                            tracker.close();
                        }
                    } catch (Throwable e) {
                    }
                    // Only the tracker inside TrackingState is cleared; the state object itself
                    // remains.
                    trackingState.tracker = null;
                    return;
                }
                return;
            default:
                FaceAnalyzer analyzer = this.analyzer;
                try {
                    // Whether detection succeeds or throws, lastStartNanos is set to now and busy
                    // cleared; a failure is logged and not rethrown.
                    analyzer.runFaceDetection();
                } catch (Throwable failure) {
                    try {
                        Log.w("FaceAnalyzer", "analysis failed: " + failure);
                    } catch (Throwable logFailure) {
                        // Reached only if logging itself throws: the state is still reset before
                        // that error propagates.
                        analyzer.lastStartNanos = System.nanoTime();
                        analyzer.busy.set(false);
                        throw logFailure;
                    }
                }
                analyzer.lastStartNanos = System.nanoTime();
                analyzer.busy.set(false);
                return;
        }
    }
}
