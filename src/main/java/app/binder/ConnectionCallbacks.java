/*
 * Type of the connection-callback tasks built on ServiceConnectionBase.
 */
package app.binder;

public interface ConnectionCallbacks {
}
