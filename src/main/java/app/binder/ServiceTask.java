/*
 * A unit of work for a ServiceClient. Its completion source, when it has one, receives the
 * failure passed to fail.
 */
package app.binder;

import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ServiceTask implements Runnable {
    public final TaskCompletionSource completionSource;

    protected ServiceTask() {
        this(null);
    }

    protected ServiceTask(TaskCompletionSource completionSource) {
        this.completionSource = completionSource;
    }

    public abstract void execute();

    @Override
    public final void run() {
        execute();
    }

    public final void fail(Exception exception) {
        if (completionSource != null) {
            completionSource.trySetException(exception);
        }
    }
}
