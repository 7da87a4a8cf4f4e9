// Stand-in for the media library's holder of a player's LogSessionId (untyped in the obfuscated code).
package session

import android.media.metrics.LogSessionId

class SessionIdHolder {
    var sessionId: Any? = LogSessionId.LOG_SESSION_ID_NONE
}
