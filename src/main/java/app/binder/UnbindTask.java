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
                ServiceClient owner = (ServiceClient) this.target;
                synchronized (owner.lock) {
                    // The short-circuit never decrements below zero. A count of 0 goes straight to
                    // teardown, 2 drops to 1 and leaves the connection open, and 1 drops to 0 and
                    // tears down.
                    if (owner.activeCalls.get() <= 0 || owner.activeCalls.decrementAndGet() <= 0) {
                        if (owner.serviceInterface != null) {
                            owner.logger.debug("Unbind from service.");
                            owner.context.unbindService(owner.connection);
                            owner.bindingInProgress = false;
                            owner.serviceInterface = null;
                            owner.connection = null;
                        }
                        owner.onDisconnected();
                    } else {
                        owner.logger.debug("Leaving the connection open for other ongoing calls.");
                    }
                }
                return;
        }
    }
}
