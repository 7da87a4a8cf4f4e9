/*
 * Holds an executor with a lock, an active flag and queued tasks.
 */
package camera.support

import java.util.concurrent.Executor

class SerialExecutor(
    val executor: Executor,
    unused: BeautyParams3,
) {
    val lock = Any()
    var active = false
    val tasks = ArrayList<Runnable>()
}
