// Stand-in for the media library's helper telling whether a LogSessionId is still the unset one.
package metrics

import android.media.metrics.LogSessionId

object App {
    @JvmStatic
    fun isUnset(id: LogSessionId): Boolean = id == LogSessionId.LOG_SESSION_ID_NONE
}
