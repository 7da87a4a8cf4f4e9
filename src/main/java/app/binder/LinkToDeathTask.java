/*
 * Runs once a binder arrives. It converts the binder to the client's service interface, registers
 * the client's death recipient on it, clears the binding flag, and runs the queued tasks in order
 * before emptying the queue.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public final class LinkToDeathTask extends ServiceTask {
    public final IBinder binder;
    public final BinderHolder holder;

    public LinkToDeathTask(BinderHolder holder, IBinder binder) {
        this.holder = holder;
        this.binder = binder;
    }

    @Override
    public final void execute() {
        ServiceClient service = this.holder.client;
        service.serviceInterface = (IInterface) service.binderConverter.asInterface(this.binder);
        Logger logger = service.logger;
        logger.debug("linkToDeath");
        // A failed linkToDeath is only logged, so the queued tasks still run against the interface
        // even though its death may go unreported.
        try {
            service.serviceInterface.asBinder().linkToDeath(service.deathRecipient, 0);
        } catch (RemoteException e) {
            logger.error(e, "linkToDeath failed");
        }
        service.bindingInProgress = false;
        ArrayList<ServiceTask> pendingTasks = service.pendingTasks;
        int size = pendingTasks.size();
        for (int i = 0; i < size; i++) {
            pendingTasks.get(i).run();
        }
        service.pendingTasks.clear();
    }
}
