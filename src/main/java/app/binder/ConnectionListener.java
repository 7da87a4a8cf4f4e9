/*
 * Type of the connection-listener tasks built on ServiceCallbackBase.
 */
package app.binder;

public interface ConnectionListener {
}
