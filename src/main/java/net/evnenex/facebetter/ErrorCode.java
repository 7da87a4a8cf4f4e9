/*
 * Int result codes for engine calls. SUCCESS is 0, and each failure kind has its own negative
 * value from -1 to -7, so a result below 0 means failure. The private constructor blocks any
 * instance.
 */
package net.evnenex.facebetter;

/**
 * Error codes returned by engine methods
 */
public final class ErrorCode {
    /** Operation succeeded. */
    public static final int SUCCESS = 0;
    /** An argument was invalid. */
    public static final int INVALID_ARGUMENT = -1;
    /** The engine has not been initialized. */
    public static final int NOT_INITIALIZED = -2;
    /** License error. */
    public static final int LICENSE = -3;
    /** Unsupported operation. */
    public static final int UNSUPPORTED = -4;
    /** I/O operation failed. */
    public static final int IO = -5;
    /** Internal processing error. */
    public static final int PROCESS = -6;
    /** Out of memory. */
    public static final int OUT_OF_MEMORY = -7;

    private ErrorCode() {}
}
