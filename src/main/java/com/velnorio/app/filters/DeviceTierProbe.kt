/*
 * Runs on the probe thread of `capability`: picks the highest tier the device can carry from its
 * cores and RAM class, lets the shared FrameFilter use it, caches the answer and replies on the
 * handler's thread.
 */
package com.velnorio.app.filters

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import io.flutter.plugin.common.MethodChannel

class DeviceTierProbe(
    private val channel: FrameFilterChannel,
    private val handler: Handler,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        try {
            val cores = Runtime.getRuntime().availableProcessors()
            val am = channel.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val lowRam = am.isLowRamDevice
            val tier = when {
                lowRam -> FrameFilter.TIER_COLOR
                cores < 2 -> FrameFilter.TIER_BEAUTY
                else -> FrameFilter.TIER_FILTER
            }
            val filter = FrameFilterChannel.filterState
            synchronized(filter) {
                filter.deviceCap = tier
                filter.applyTier()
            }
            val reply = mapOf("tier" to FrameFilter.tierName(tier).lowercase(), "cores" to cores, "lowRam" to lowRam)
            FrameFilterChannel.cachedCapability = reply
            handler.post { result.success(reply) }
        } catch (t: Throwable) {
            handler.post { result.error("frame_filter", t.toString(), null) }
        }
    }
}
