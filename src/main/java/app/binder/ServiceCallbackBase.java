/*
 * Abstract base for connection-listener tasks; it passes null to BaseServiceTask, with zero flags.
 */
package app.binder;

public abstract class ServiceCallbackBase extends BaseServiceTask implements ConnectionListener {

    public static final int defaultFlags;

    static {
        defaultFlags = 0;
    }

    protected ServiceCallbackBase() {
        super(null);
    }
}
