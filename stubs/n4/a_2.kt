// Stands in for ML Kit face detection's FaceDetector: b runs the engine on the executor.
package n4

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import tasks.BaseTask

class a_2(private val engine: g, private val executor: Executor, @Suppress("UNUSED_PARAMETER") options: l4.d_2) : BaseTask {
    fun b(image: j4.a_2): Task<List<l4.a_2>> = Tasks.call(executor) { engine.detect(image.a) }

    // The engine and executor belong to the shared factory, so nothing is held here.
    override fun close() {}
}
