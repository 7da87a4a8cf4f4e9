// Stands in for ML Kit face detection's FaceContour: its type and points.
package l4

import android.graphics.PointF

class b_2(@JvmField val a: Int, @JvmField val b: List<PointF>)
