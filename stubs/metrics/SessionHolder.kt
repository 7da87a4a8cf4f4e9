// Stand-in for the media library's player-id holder whose log-session id DeferredAction kind 2 replaces.
package metrics

import session.SessionIdHolder

class SessionHolder {
    val idHolder = SessionIdHolder()
}
