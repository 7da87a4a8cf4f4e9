/*
 * Hook type that ParallelRunner keeps a volatile slot for; no member of it is called.
 */
package shared;

public interface SharedHook {
}
