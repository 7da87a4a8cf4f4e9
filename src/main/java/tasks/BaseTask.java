/*
 * Something holding a detector or a model, released by close.
 */
package tasks;

public interface BaseTask {
    void close();
}
