/*
 * Abstract base for connection-callback tasks; it passes null to ServiceTask, and its flags
 * are zero.
 */
package app.binder;

public abstract class ServiceConnectionBase extends ServiceTask implements ConnectionCallbacks {

    public static final int defaultFlags;

    static {
        defaultFlags = 0;
    }

    protected ServiceConnectionBase() {
        super(null);
    }
}
