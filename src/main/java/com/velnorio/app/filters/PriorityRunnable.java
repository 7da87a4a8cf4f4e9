/*
 * Wraps a pool thread's runnable so it first sets the thread's priority for its kind: 1 gives the
 * display priority for frame-filter workers, any other kind the default priority.
 */
package com.velnorio.app.filters;

import android.os.Process;

public final class PriorityRunnable implements Runnable {

    public final Runnable runnable;

    public final int kind;

    public PriorityRunnable(Runnable runnable, int kind) {
        this.runnable = runnable;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Process.setThreadPriority(this.kind == 1 ? Process.THREAD_PRIORITY_DISPLAY : Process.THREAD_PRIORITY_DEFAULT);
        this.runnable.run();
    }
}
