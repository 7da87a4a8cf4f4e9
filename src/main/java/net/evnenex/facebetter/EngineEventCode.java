/*
 * Holds the int codes reported through EngineCallbacks. License outcomes use 0 and 1, and
 * initialization outcomes use 100 and 101. The private constructor blocks any instance.
 */
package net.evnenex.facebetter;

/**
 * Event codes passed to {@link EngineCallbacks#onEngineEvent}.
 */
public final class EngineEventCode {
    /** License validation succeeded. */
    public static final int LICENSE_VALIDATION_SUCCESS = 0;
    /** License validation failed. */
    public static final int LICENSE_VALIDATION_FAILED = 1;
    /** Engine initialization complete. */
    public static final int INITIALIZATION_COMPLETE = 100;
    /** Engine initialization failed. */
    public static final int INITIALIZATION_FAILED = 101;

    private EngineEventCode() {}
}
