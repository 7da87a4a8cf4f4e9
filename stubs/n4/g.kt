// Stands in for ML Kit face detection's detector engine: finds the largest skin-coloured blob in
// the picture and gives its box and, with contour mode 2, contour points laid out over that box.
package n4

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.util.SparseArray
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class g(private val options: l4.d_2) {

    /**
     * Unlike ML Kit's detector, which finds faces with a trained model and can return several,
     * this stub returns at most one face: the box of the largest skin-coloured region, sampled on
     * a grid about 96 cells along the longer side (960x540 gives a step of 10 and a 96x54 grid).
     */
    fun detect(bmp: Bitmap): List<l4.a_2> {
        val w = bmp.width
        val h = bmp.height
        val step = max(1, max(w, h) / 96)
        val gw = w / step
        val gh = h / step
        if (gw == 0 || gh == 0) return emptyList()
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val skin = BooleanArray(gw * gh) { i -> isSkin(pixels[(i / gw) * step * w + (i % gw) * step]) }
        // The largest 4-connected blob of skin cells.
        val seen = BooleanArray(skin.size)
        var best: IntArray? = null
        var bestCount = 0
        val queue = IntArray(skin.size)
        for (start in skin.indices) {
            if (!skin[start] || seen[start]) continue
            var head = 0
            var tail = 0
            queue[tail++] = start
            seen[start] = true
            val box = intArrayOf(gw, gh, -1, -1)
            while (head < tail) {
                val c = queue[head++]
                val x = c % gw
                val y = c / gw
                box[0] = minOf(box[0], x); box[1] = minOf(box[1], y)
                box[2] = max(box[2], x); box[3] = max(box[3], y)
                for (n in intArrayOf(if (x > 0) c - 1 else -1, if (x < gw - 1) c + 1 else -1,
                        if (y > 0) c - gw else -1, if (y < gh - 1) c + gw else -1)) {
                    if (n >= 0 && skin[n] && !seen[n]) { seen[n] = true; queue[tail++] = n }
                }
            }
            if (tail > bestCount) { bestCount = tail; best = box }
        }
        val box = best ?: return emptyList()
        val rect = Rect(box[0] * step, box[1] * step, (box[2] + 1) * step, (box[3] + 1) * step)
        // Too small for the options, or too thin to be a face.
        if (rect.width() < options.minFaceSize * w || rect.height() < rect.width() / 3) return emptyList()
        val contours = SparseArray<l4.b_2>()
        if (options.contourMode == 2) addContours(rect, contours)
        return listOf(l4.a_2(rect, contours))
    }

    // Chroma bounds for skin in YCbCr, with a floor on brightness.
    private fun isSkin(p: Int): Boolean {
        val r = (p shr 16) and 0xff
        val gr = (p shr 8) and 0xff
        val b = p and 0xff
        val y = (77 * r + 150 * gr + 29 * b) shr 8
        val cb = 128 + ((-43 * r - 85 * gr + 128 * b) shr 8)
        val cr = 128 + ((128 * r - 107 * gr - 21 * b) shr 8)
        return y > 40 && cb in 77..127 && cr in 133..173
    }

    // The face's parts at their usual places in the box: outline, brows, eyes, lips, nose, cheeks.
    private fun addContours(r: Rect, out: SparseArray<l4.b_2>) {
        // This stub lays the contour points at fixed fractions of the box whatever the picture
        // shows, whereas ML Kit places them on the features it finds.
        val cx = r.exactCenterX()
        val cy = r.exactCenterY()
        val fw = r.width().toFloat()
        val fh = r.height().toFloat()
        fun at(fx: Float, fy: Float) = PointF(r.left + fx * fw, r.top + fy * fh)
        fun ellipse(type: Int, x: Float, y: Float, rx: Float, ry: Float, n: Int) = out.put(type, l4.b_2(type,
            List(n) { i -> val a = -Math.PI / 2 + 2 * Math.PI * i / n
                PointF((r.left + (x + rx * cos(a)) * fw).toFloat(), (r.top + (y + ry * sin(a)) * fh).toFloat()) }))
        fun line(type: Int, x0: Float, y0: Float, x1: Float, y1: Float, n: Int) = out.put(type, l4.b_2(type,
            List(n) { i -> val t = if (n == 1) 0f else i / (n - 1f); at(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t) }))
        out.put(1, l4.b_2(1, List(36) { i -> val a = -Math.PI / 2 + 2 * Math.PI * i / 36
            PointF((cx + fw / 2 * cos(a)).toFloat(), (cy + fh / 2 * sin(a)).toFloat()) }))
        line(2, 0.18f, 0.30f, 0.42f, 0.30f, 5); line(3, 0.18f, 0.33f, 0.42f, 0.33f, 5)
        line(4, 0.58f, 0.30f, 0.82f, 0.30f, 5); line(5, 0.58f, 0.33f, 0.82f, 0.33f, 5)
        ellipse(6, 0.32f, 0.40f, 0.09f, 0.04f, 16); ellipse(7, 0.68f, 0.40f, 0.09f, 0.04f, 16)
        line(8, 0.36f, 0.72f, 0.64f, 0.72f, 11); line(9, 0.38f, 0.75f, 0.62f, 0.75f, 9)
        line(10, 0.38f, 0.76f, 0.62f, 0.76f, 9); line(11, 0.36f, 0.80f, 0.64f, 0.80f, 11)
        line(12, 0.50f, 0.40f, 0.50f, 0.58f, 2); line(13, 0.44f, 0.62f, 0.56f, 0.62f, 3)
        line(14, 0.25f, 0.60f, 0.25f, 0.60f, 1); line(15, 0.75f, 0.60f, 0.75f, 0.60f, 1)
    }
}
