/*
 * Shared helpers for the filter code: a main-thread handler and an attach counter used by the
 * channel's attach retries, reflective field lookup, and choice of a camera frame-rate range near
 * a target rate.
 */
package com.velnorio.app.filters

import android.os.Handler
import android.os.Looper
import android.util.Range

object FrameFilterUtils {

        // Reads a field by name, searching the class and its superclasses.
        fun getFieldValue(target: Any, name: String): Any? {
            // The subclass is searched first, so its field wins over a same-named one further up.
            // The result is null both when no class declares the name and when the field holds
            // null, and other reflection errors propagate.
            var cls: Class<*>? = target.javaClass
            while (cls != null) {
                try {
                    val field = cls.getDeclaredField(name)
                    field.isAccessible = true
                    return field[target]
                } catch (_: NoSuchFieldException) {
                    cls = cls.superclass
                }
            }
            return null
        }

        @JvmField
        val mainHandler = Handler(Looper.getMainLooper())

        @JvmField
        var attachCounter = 0

        // Picks the narrowest-spread range (at most 5 fps) starting at 15 fps or more whose upper
        // bound lies within 10 fps below the target, preferring the highest upper, then lower bound.
        @JvmStatic fun pickFpsRange(ranges: Array<Range<Int>?>, fps: Int): Range<Int>? {
            var best: Range<Int>? = null
            for (range in ranges) {
                // A null entry in the array throws here.
                if (range!!.lower < 15) continue
                if (range.upper > fps) continue
                if (range.upper < fps - 10) continue
                if (range.upper - range.lower > 5) continue
                // With fps 30 and the ranges 24-30, 25-30 and 30-30, the first is skipped for a
                // spread of 6, and 30-30 beats 25-30 on its lower bound. If no range qualifies,
                // the result is null.
                if (best == null || range.upper > best.upper ||
                    (range.upper == best.upper && range.lower > best.lower)
                ) best = range
            }
            return best
        }
    }
