package diagnostics

import android.util.Log

/** Verbose log lines of the install-referrer client. */
object Logger {
    fun log(message: String) {
        Log.v("InstallReferrerClient", message)
    }
}
