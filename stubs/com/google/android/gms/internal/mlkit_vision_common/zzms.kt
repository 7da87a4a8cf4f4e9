// Stands in for ML Kit vision-common's logger lookup (face detection/segmentation usage logging).
package com.google.android.gms.internal.mlkit_vision_common

object zzms {
    @JvmStatic
    fun zzb(library: String): zzmu = zzmu(library)
}
