package tasks;

/** Something holding a detector or a model, released by close. */
public interface BaseTask {
    void close();
}
