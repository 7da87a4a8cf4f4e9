/*
 * Abstract base for connection-listener tasks; it passes null to ServiceTask, with zero flags.
 */
package app.binder;

public abstract class ServiceCallbackBase extends ServiceTask implements ConnectionListener {

    public static final int defaultFlags;

    static {
        defaultFlags = 0;
    }

    protected ServiceCallbackBase() {
        super(null);
    }
}
