/*
 * Packs one of several deferred jobs into a single Runnable, keeping its inputs in three untyped
 * slots plus a boolean and casting them back in run() according to kind. Kind 0 sends an
 * install-referrer reply to a Flutter MethodChannel result, guarded by a shared BooleanRef. Kind 1
 * swaps a player's video output and source. Kind 2 creates a media-metrics playback session and
 * stores its id in a session holder. Any other kind passes all four values to WebViewClientImpl.j.
 * Each constructor fixes the slot layout that its kind's casts expect.
 */
package app.platform

import playback.PlaybackSource
import androidx.media3.common.util.Assertions
import session.SessionIdHolder
import player.VideoPlayer
import android.content.Context
import android.media.metrics.LogSessionId
import android.media.metrics.MediaMetricsManager
import android.webkit.WebView
import androidx.media3.common.util.Log
import host.PlayerHost
import metrics.App
import metrics.MetricsSessionWrapper
import metrics.SessionHolder
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import kotlin.jvm.internal.Ref.BooleanRef
import output.VideoOutput

/** Runnable whose work is chosen by [kind]. */
class DeferredAction : Runnable {
    /**
     * Selects the branch in run(); the typed constructors set 0 and 2, while 1 and any other value
     * come only through the general constructor.
     */
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val flag: Boolean

    /**
     * The caller must put values into the slots in the order and with the types that run() casts
     * for the chosen kind, or run() throws ClassCastException.
     */
    constructor(kind: Int, first: Any?, second: Any?, third: Any?, flag: Boolean) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.flag = flag
    }

    /**
     * Kind 0 layout: the shared flag goes in first, the result in second, the referrer text in
     * third, and ok in flag.
     */
    constructor(doneFlag: BooleanRef, result: MethodChannel.Result, ok: Boolean, value: String) {
        kind = 0
        first = doneFlag
        second = result
        third = value
        flag = ok
    }

    /**
     * Kind 2 layout: start decides whether the metrics session is also registered as an analytics
     * listener.
     */
    constructor(
        applicationContext: Context,
        start: Boolean,
        playerHost: PlayerHost,
        sessionHolder: SessionHolder,
    ) {
        kind = 2
        first = applicationContext
        second = playerHost
        third = sessionHolder
        flag = start
    }

    override fun run() {
        when (kind) {
            0 -> {
                val doneFlag = first as BooleanRef
                val result = second as MethodChannel.Result
                val ok = flag
                val value = third as String
                // Reply only once per call.
                if (!doneFlag.element) {
                    // The flag is set before replying, so any later action posted with the same
                    // BooleanRef finds it true and sends nothing.
                    doneFlag.element = true
                    // For example, a setup code of 2 replies with {"ok": true, "referrer": ""}.
                    result.success(mapOf("ok" to ok, "referrer" to value))
                }
            }

            1 -> {
                val player = first as VideoPlayer
                val videoOutput = second as VideoOutput
                val source = third as PlaybackSource
                val enableMetrics = flag

                val previous = player.videoOutput
                // The old output is released only when it exists and is not already released, and
                // this happens before the new output replaces it.
                if (previous != null && !previous.isReleased()) {
                    previous.release()
                }

                player.enableMetrics = enableMetrics
                player.videoOutput = videoOutput
                player.source = source
                // The player's fields already point at the new output and source when attach runs;
                // the third argument is passed as true.
                player.attach(videoOutput, source, true)
            }

            2 -> {
                val context = first as Context
                val start = flag
                val host = second as PlayerHost
                val sessionHolder = third as SessionHolder

                // The metrics service may be unavailable, so a null manager yields no session and
                // only a warning is logged.
                val metricsManager =
                    context.getSystemService(Context.MEDIA_METRICS_SERVICE) as MediaMetricsManager?
                val metricsSession = if (metricsManager != null) {
                    MetricsSessionWrapper(
                        context,
                        metricsManager.createPlaybackSession(),
                    )
                } else {
                    null
                }

                if (metricsSession == null) {
                    Log.w("ExoPlayerImpl", "MediaMetricsService unavailable.")
                } else {
                    // When start is false, the session is still created and its id recorded, but
                    // it is not added as an analytics listener.
                    if (start) host.analytics.listeners.add(metricsSession)
                    val newSessionId = metricsSession.playbackSession.sessionId
                    // Holding the holder's lock makes the check and the replacement one step for
                    // any other code that synchronizes on the same holder.
                    synchronized(sessionHolder) {
                        val idHolder = sessionHolder.idHolder
                        // The existing id must pass App.isUnset; otherwise checkState fails before
                        // the new id is stored.
                        Assertions.checkState(App.isUnset(idHolder.sessionId as LogSessionId))
                        idHolder.sessionId = newSessionId
                    }
                }
            }

            else -> WebViewClientProxyApi.WebViewClientImpl.j(
                first as WebViewClientProxyApi.WebViewClientImpl,
                second as WebView,
                third as String,
                flag,
            )
        }
    }
}
