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

    public RangeTask(RangeWorker rangeWorker, int i, int i2, CountDownLatch countDownLatch) {
        this.worker = rangeWorker;
        this.start = i;
        this.end = i2;
        this.latch = countDownLatch;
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
