/*
 * Settings for the CPU path: the fixed-point (x256) YUV colour matrix and offsets built by
 * BeautyProcessor.buildColorMatrix, whether they leave colour unchanged, the skin amounts and the
 * face-shape factors (null when no shape effect is wanted).
 */
package com.velnorio.app.filters

data class FilterConfig(
    @JvmField val colorMatrix: IntArray,
    @JvmField val colorOffsets: IntArray,
    @JvmField val colorNeutral: Boolean,
    @JvmField val smoothing: Float,
    @JvmField val brightening: Float,
    @JvmField val sharpening: Float,
    @JvmField val blush: Float,
    @JvmField val shapeFactors: StrengthFactors?,
) {
    /** True when any skin amount would change the frame. */
    @JvmField
    val hasBeauty = smoothing > 0.001f || brightening > 0.001f || sharpening > 0.001f || blush > 0.001f
}
