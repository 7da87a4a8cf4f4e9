// Stands in for ML Kit selfie segmentation's client factory. The segmenter scores each pixel by how
// far its colour lies from the picture's border colour, taken as the background.
package H

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import tracking.Tracker

object k_2 {
    @JvmStatic
    fun q(options: s4.a_2): Tracker = Segmenter()

    private class Segmenter : Tracker {
        private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "segmenter").apply { isDaemon = true } }

        override fun b(image: j4.a_2): Task<s4.b_2> = Tasks.call(executor) { segment(image.a) }

        override fun close() { executor.shutdown() }

        private fun segment(bmp: Bitmap): s4.b_2 {
            val w = bmp.width
            val h = bmp.height
            val px = IntArray(w * h)
            bmp.getPixels(px, 0, w, 0, 0, w, h)
            val sum = LongArray(3)
            var n = 0
            for (i in px.indices) {
                val x = i % w
                val y = i / w
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    sum[0] += (px[i] shr 16 and 0xff).toLong(); sum[1] += (px[i] shr 8 and 0xff).toLong()
                    sum[2] += (px[i] and 0xff).toLong(); n++
                }
            }
            val mask = ByteBuffer.allocate(w * h * 4)
            for (p in px) {
                val d = Math.abs((p shr 16 and 0xff) - sum[0] / n) + Math.abs((p shr 8 and 0xff) - sum[1] / n) +
                    Math.abs((p and 0xff) - sum[2] / n)
                // Confidence grows linearly with the summed channel distance from the mean border
                // colour and reaches 1 at 96, so a pixel 48 away scores 0.5. ML Kit takes its
                // confidences from a model instead.
                mask.putFloat(minOf(1f, d / 96f))
            }
            mask.rewind()
            return s4.b_2(mask, w, h)
        }
    }
}
