// Stands in for ML Kit face detection's Face: a is the bounding box, j the contours by type.
package l4

import android.graphics.Rect
import android.util.SparseArray

class a_2(@JvmField val a: Rect, @JvmField val j: SparseArray<b_2>)
