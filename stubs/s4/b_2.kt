// Stands in for ML Kit selfie segmentation's mask: a holds one float score per pixel, b × c of them.
package s4

import java.nio.ByteBuffer

class b_2(@JvmField val a: ByteBuffer, @JvmField val b: Int, @JvmField val c: Int)
