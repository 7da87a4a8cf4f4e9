/*
 * Runs a RangeWorker over [0, n) by cutting it into equal chunks, one kept by the calling thread
 * and the rest posted to a shared fixed pool created on first need, then blocks on a latch until
 * every posted chunk has finished.
 */
package com.velnorio.app.filters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import shared.SharedHook;

public abstract class ParallelRunner {
    public static volatile ExecutorService pool;

    public static volatile int threadCount = -1;

    public static volatile SharedHook hook;

    public static final AtomicInteger poolCounter = new AtomicInteger();

    // Splits [0, i) into chunks; the calling thread processes the first chunk itself
    public static void parallelFor(int i, RangeWorker rangeWorker) {
        // Worker count is availableProcessors/3 clamped to 1..3 and cached; 8 cores give 2
        // workers, so i4 = 3 chunks counting the caller.
        int i3 = threadCount;
        if (i3 < 0) {
            i3 = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 3));
            threadCount = i3;
        }
        int i4 = i3 + 1;
        int i5 = i4 > 1 ? 48 : 0;
        // Fewer than 48 items run inline on the caller without touching the pool.
        if (i4 <= 1 || (i5 > 0 && i < i5)) {
            rangeWorker.processRange(0, i);
            return;
        }
        // Chunk size is ceil(i / i4); for i = 100 and i4 = 3 it is 34, giving [0,34) to the caller
        // and [34,68), [68,100) to workers.
        int i6 = (i + i4) - 1;
        int i7 = i6 / i4;
        // One count per worker slot, so a slot with an empty slice must still count down in the
        // else branch or await would never return.
        CountDownLatch countDownLatch = new CountDownLatch(i3);
        for (int i9 = 1; i9 < i4; i9++) {
            int i10 = i9 * i7;
            int min = Math.min(i, i10 + i7);
            if (i10 < min) {
                ExecutorService executorService = pool;
                if (executorService == null) {
                    // Double-checked creation under the class lock; pool is volatile so other
                    // threads see the fully built executor.
                    synchronized (ParallelRunner.class) {
                        executorService = pool;
                        if (executorService == null) {
                            int i11 = threadCount;
                            if (i11 < 0) {
                                i11 = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 3));
                                threadCount = i11;
                            }
                            int max = Math.max(1, i11);
                            executorService = Executors.newFixedThreadPool(max, new NamedThreadFactory(1));
                            pool = executorService;
                        }
                    }
                }
                executorService.execute(new RangeTask(rangeWorker, i10, min, countDownLatch));
            } else {
                countDownLatch.countDown();
            }
        }
        rangeWorker.processRange(0, Math.min(i, i7));
        try {
            // On interruption the flag is restored and the method returns without waiting for the
            // remaining chunks.
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
