/*
 * Wraps another ServiceTask for a ServiceClient. Under the client's lock it registers the
 * completion source with the client and attaches a listener for when that source completes. It
 * then raises the client's active-call count and hands the wrapped task to ServiceClient.enqueue.
 */
package app.binder;

import callbacks.CompletionListener;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class BindServiceTask extends ServiceTask {
    public final ServiceTask delegate;
    public final ServiceClient service;
    public final TaskCompletionSource completionSource;

    public BindServiceTask(ServiceClient service, TaskCompletionSource taskCompletionSource, TaskCompletionSource completionSource,
                    ServiceTask delegate) {
        super(taskCompletionSource);
        this.service = service;
        this.completionSource = completionSource;
        this.delegate = delegate;
    }

    @Override
    public final void execute() {
        synchronized (this.service.lock) {
            ServiceClient service = this.service;
            TaskCompletionSource completionSource = this.completionSource;
            service.completionSources.add(completionSource);
            completionSource.getTask().addOnCompleteListener(new CompletionListener(7, service, completionSource));
            // getAndIncrement returns the old count, so a value above zero means another call
            // already uses the connection. The count rises either way, and UnbindTask's decrement
            // balances it.
            if (this.service.activeCalls.getAndIncrement() > 0) {
                this.service.logger.debug("Already connected to the service.");
            }
            ServiceClient.enqueue(this.service, delegate);
        }
    }
}
