/*
 * Reacts to the remote binder dying for a ServiceClient. It fails each queued ServiceTask with a
 * RemoteException naming the client, empties the queue, and then calls onDisconnected while
 * holding the client's lock.
 */
package app.binder;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public final class BinderDeathListener implements IBinder.DeathRecipient {
    public final ServiceClient service;

    public BinderDeathListener(ServiceClient service) {
        this.service = service;
    }

    @Override
    public final void binderDied() {
        ServiceClient service = this.service;
        service.logger.debug("reportBinderDeath");
        if (service.deathListenerRef.get() != null) {
            throw new ClassCastException();
        }
        service.logger.debug("%s : Binder has died.", service.name);
        ArrayList<ServiceTask> pendingTasks = service.pendingTasks;
        int size = pendingTasks.size();
        for (int i = 0; i < size; i++) {
            ServiceTask serviceTask = pendingTasks.get(i);
            String message = String.valueOf(service.name).concat(" : Binder has died.");
            serviceTask.fail(new RemoteException(message));
        }
        // Clearing after the loop keeps the failed tasks from being run again when LinkToDeathTask
        // later drains the same list.
        service.pendingTasks.clear();
        synchronized (service.lock) {
            service.onDisconnected();
        }
    }
}
