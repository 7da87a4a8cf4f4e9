// Stands in for ML Kit vision-common's usage logger (face detection/segmentation); logs nothing.
package com.google.android.gms.internal.mlkit_vision_common

class zzmu(@Suppress("UNUSED_PARAMETER") library: String) {
    companion object {
        @JvmStatic
        fun zza(logger: zzmu, format: Int, source: Int, startMs: Long, height: Int, width: Int, bytes: Int, rotation: Int) {}
    }
}
