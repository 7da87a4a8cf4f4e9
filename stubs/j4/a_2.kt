// Stands in for ML Kit's InputImage (face detection/segmentation input) under its obfuscated name.
package j4

import android.graphics.Bitmap

class a_2(@JvmField val a: Bitmap)
