/*
 * Runnable that hands one slice [start, end) to a RangeWorker for ParallelRunner.parallelFor.
 */
package com.velnorio.app.filters;

import java.util.concurrent.CountDownLatch;

public final class RangeTask implements Runnable {

    public final RangeWorker worker;

    public final int start;

    public final int end;

    public final CountDownLatch latch;

    public RangeTask(RangeWorker worker, int start, int end, CountDownLatch latch) {
        this.worker = worker;
        this.start = start;
        this.end = end;
        this.latch = latch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            this.worker.processRange(this.start, this.end);
        } finally {
            this.latch.countDown();
        }
    }
}
