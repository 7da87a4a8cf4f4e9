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
        fun getFieldValue(obj: Any, name: String): Any? {
            // The subclass is searched first, so its field wins over a same-named one further up.
            // The result is null both when no class declares the name and when the field holds
            // null, and other reflection errors propagate.
            var cls: Class<*>? = obj.javaClass
            while (cls != null) {
                try {
                    val f = cls.getDeclaredField(name)
                    f.isAccessible = true
                    return f[obj]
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
            for (r in ranges) {
                // A null entry in the array throws here.
                if (r!!.lower < 15) continue
                if (r.upper > fps) continue
                if (r.upper < fps - 10) continue
                if (r.upper - r.lower > 5) continue
                // With fps 30 and the ranges 24-30, 25-30 and 30-30, the first is skipped for a
                // spread of 6, and 30-30 beats 25-30 on its lower bound. If no range qualifies,
                // the result is null.
                if (best == null || r.upper > best!!.upper ||
                    (r.upper == best!!.upper && r.lower > best!!.lower)
                ) best = r
            }
            return best
        }
    }
