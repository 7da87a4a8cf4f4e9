/*
 * Client of one bound service. enqueue binds on first use (queueing tasks until LinkToDeathTask
 * runs them), waits while binding, or runs a task at once when the interface is there.
 * onDisconnected fails the calls still waiting for an answer.
 */
package app.binder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class ServiceClient {
    /** Turns the connected binder into the service interface (an AIDL Stub.asInterface). */
    public interface BinderConverter {
        Object asInterface(IBinder binder);
    }

    /**
     * lock guards completionSources; CompletionListener kind 7 takes it to remove a finished
     * call's source.
     */
    public final Object lock = new Object();
    /**
     * These are the sources of calls still awaiting an answer; onDisconnected fails and clears
     * them all.
     */
    public final Set<TaskCompletionSource> completionSources = new HashSet<>();
    public final AtomicInteger activeCalls = new AtomicInteger();
    /**
     * Tasks wait here while a bind is in progress; the bind-failure path fails and clears them.
     */
    public final ArrayList<ServiceTask> pendingTasks = new ArrayList<>();
    public final AtomicReference<Object> deathListenerRef = new AtomicReference<>();
    public final IBinder.DeathRecipient deathRecipient = new BinderDeathListener(this);
    public final Context context;
    public final Logger logger;
    public final String name;
    public final Intent intent;
    public final BinderConverter binderConverter;
    public final Handler handler;
    /**
     * This is set once the service is connected; enqueue runs a task at once only while it is
     * non-null and no bind is in progress.
     */
    public IInterface serviceInterface;
    public boolean bindingInProgress;
    public BinderHolder connection;

    public ServiceClient(Context context, Logger logger, String name, Intent intent, BinderConverter binderConverter,
                         Handler handler) {
        this.context = context;
        this.logger = logger;
        this.name = name;
        this.intent = intent;
        this.binderConverter = binderConverter;
        this.handler = handler;
    }

    /**
     * There are three cases: not bound and not binding starts a bind with this task queued;
     * binding queues it; otherwise it runs at once on the caller's thread.
     */
    public static void enqueue(ServiceClient client, ServiceTask task) {
        if (client.serviceInterface == null && !client.bindingInProgress) {
            client.logger.debug("Initiate binding to the service.");
            client.pendingTasks.add(task);
            client.connection = new BinderHolder(client);
            client.bindingInProgress = true;
            // When bindService refuses, every queued task, this one included, is failed with a
            // RemoteException naming the client; fail only reaches tasks that have a completion
            // source.
            if (!client.context.bindService(client.intent, client.connection, Context.BIND_AUTO_CREATE)) {
                client.logger.debug("Failed to bind to the service.");
                client.bindingInProgress = false;
                for (ServiceTask pending : client.pendingTasks) {
                    pending.fail(new RemoteException(client.name + " : Failed to bind to the service."));
                }
                client.pendingTasks.clear();
            }
        } else if (client.bindingInProgress) {
            client.logger.debug("Waiting to bind to the service.");
            client.pendingTasks.add(task);
        } else {
            task.run();
        }
    }

    public void onDisconnected() {
        // trySetException leaves sources that already completed untouched instead of throwing, so
        // each waiting call fails at most once.
        for (TaskCompletionSource source : completionSources) {
            source.trySetException(new RemoteException(name + " : Binder has died."));
        }
        completionSources.clear();
    }
}
