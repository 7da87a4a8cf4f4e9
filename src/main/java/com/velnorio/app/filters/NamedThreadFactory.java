/*
 * Thread factory where kind picks the thread: 0 gives a daemon "face-analyzer" thread at priority
 * 4, 1 gives daemon threads named frame-filter-1, -2 and so on from ParallelRunner's shared
 * counter with the task wrapped in PriorityRunnable, and any other value a non-daemon thread with
 * a fixed name.
 */
package com.velnorio.app.filters;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
            }
            Thread thread = new Thread(new PriorityRunnable(runnable, 1), "frame-filter-" + ParallelRunner.poolCounter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
        Thread thread = new Thread(runnable, "face-analyzer");
        thread.setDaemon(true);
        thread.setPriority(4);
        return thread;
    }
}
