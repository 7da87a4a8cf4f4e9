/*
 * Verbose log lines of the install-referrer client.
 */
package diagnostics

import android.util.Log

object Logger {
    fun log(message: String) {
        Log.v("InstallReferrerClient", message)
    }
}
