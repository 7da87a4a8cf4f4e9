package app.platform

import android.os.Handler
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * Wraps a referrer reply in a kind-0 DeferredAction and posts it, so delivery happens on the
 * handler's thread.
 */
object ReferrerResultPoster {
    fun postReferrer(
        handler: Handler,
        doneFlag: BooleanRef,
        result: MethodChannel.Result,
        ok: Boolean,
        value: String,
    ) {
        handler.post(
            DeferredAction(doneFlag = doneFlag, result = result, ok = ok, value = value),
        )
    }
}
