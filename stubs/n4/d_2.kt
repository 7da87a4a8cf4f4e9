// Stands in for ML Kit face detection's detector factory: a gives one engine per options, b runs the detection.
package n4

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class d_2 {
    @JvmField val a = Engines()
    @JvmField val b: Executor = Executors.newSingleThreadExecutor { r -> Thread(r, "face-detector").apply { isDaemon = true } }

    class Engines {
        private val made = HashMap<l4.d_2, g>()

        @Synchronized
        fun get(options: l4.d_2): Any = made.getOrPut(options) { g(options) }
    }
}
