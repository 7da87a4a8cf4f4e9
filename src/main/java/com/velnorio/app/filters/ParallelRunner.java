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

    // Splits [0, count) into chunks; the calling thread processes the first chunk itself
    public static void parallelFor(int count, RangeWorker rangeWorker) {
        // Worker count is availableProcessors/3 clamped to 1..3 and cached; 8 cores give 2
        // workers, so chunks = 3 counting the caller.
        int workers = threadCount;
        if (workers < 0) {
            workers = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 3));
            threadCount = workers;
        }
        int chunks = workers + 1;
        int minParallel = chunks > 1 ? 48 : 0;
        // Fewer than 48 items run inline on the caller without touching the pool.
        if (chunks <= 1 || (minParallel > 0 && count < minParallel)) {
            rangeWorker.processRange(0, count);
            return;
        }
        // Chunk size is ceil(count / chunks); for count = 100 and chunks = 3 it is 34, giving [0,34)
        // to the caller and [34,68), [68,100) to workers.
        int chunkSize = (count + chunks - 1) / chunks;
        // One count per worker slot, so a slot with an empty slice must still count down in the
        // else branch or await would never return.
        CountDownLatch countDownLatch = new CountDownLatch(workers);
        for (int chunk = 1; chunk < chunks; chunk++) {
            int start = chunk * chunkSize;
            int end = Math.min(count, start + chunkSize);
            if (start < end) {
                ExecutorService executorService = pool;
                if (executorService == null) {
                    // Double-checked creation under the class lock; pool is volatile so other
                    // threads see the fully built executor.
                    synchronized (ParallelRunner.class) {
                        executorService = pool;
                        if (executorService == null) {
                            int poolWorkers = threadCount;
                            if (poolWorkers < 0) {
                                poolWorkers = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 3));
                                threadCount = poolWorkers;
                            }
                            int poolSize = Math.max(1, poolWorkers);
                            executorService = Executors.newFixedThreadPool(poolSize, new NamedThreadFactory(1));
                            pool = executorService;
                        }
                    }
                }
                executorService.execute(new RangeTask(rangeWorker, start, end, countDownLatch));
            } else {
                countDownLatch.countDown();
            }
        }
        rangeWorker.processRange(0, Math.min(count, chunkSize));
        try {
            // On interruption the flag is restored and the method returns without waiting for the
            // remaining chunks.
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
