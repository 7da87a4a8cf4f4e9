/*
 * Performs one of two teardown steps, chosen by kind. With 0 it unlinks the death recipient from a
 * BinderHolder's client and drops its interface. Any other value treats target as a ServiceClient
 * and, under its lock, releases one active call; it unbinds and calls onDisconnected only when no
 * calls remain.
 */
package app.binder;

public final class UnbindTask extends ServiceTask {
    public final Object target;
    public final int kind;

    public UnbindTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void execute() {
        switch (this.kind) {
            case 0:
                ServiceClient client = ((BinderHolder) this.target).client;
                client.logger.debug("unlinkToDeath");
                client.serviceInterface.asBinder().unlinkToDeath(client.deathRecipient, 0);
                client.serviceInterface = null;
                client.bindingInProgress = false;
                return;
            default:
                ServiceClient lockOwner = (ServiceClient) this.target;
                synchronized (lockOwner.lock) {
                    // The short-circuit never decrements below zero. A count of 0 goes straight to
                    // teardown, 2 drops to 1 and leaves the connection open, and 1 drops to 0 and
                    // tears down.
                    if (((ServiceClient) this.target).activeCalls.get() <= 0 || ((ServiceClient) this.target).activeCalls.decrementAndGet() <= 0) {
                        ServiceClient closing = (ServiceClient) this.target;
                        if (closing.serviceInterface != null) {
                            closing.logger.debug("Unbind from service.");
                            ServiceClient unbinding = (ServiceClient) this.target;
                            unbinding.context.unbindService(unbinding.connection);
                            ServiceClient released = (ServiceClient) this.target;
                            released.bindingInProgress = false;
                            released.serviceInterface = null;
                            released.connection = null;
                        }
                        ((ServiceClient) this.target).onDisconnected();
                    } else {
                        ((ServiceClient) this.target).logger.debug("Leaving the connection open for other ongoing calls.");
                    }
                }
                return;
        }
    }
}
