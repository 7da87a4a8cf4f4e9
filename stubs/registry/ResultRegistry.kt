// Stand-in for androidx.activity's ActivityResultRegistry: request code → key, key → callback entry, pending results.
package registry

import android.content.Intent

abstract class ResultRegistry {
    val keysByCode = HashMap<Int, String>()
    val entriesByKey = HashMap<String, CallbackEntry>()
    val pendingResults = HashMap<String, Any?>()
    val parsedPendingResults = HashMap<String, Any?>()
    val launchedKeys = ArrayList<String>()

    /** A launched key with a callback gets (resultCode, data); otherwise the raw result is kept pending. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = keysByCode[requestCode] ?: return false
        val callback = entriesByKey[key]?.callback
        if (callback == null || !launchedKeys.contains(key)) {
            parsedPendingResults.remove(key)
            pendingResults[key] = resultCode to data
        } else {
            callback.onActivityResult(resultCode to data)
            launchedKeys.remove(key)
        }
        return true
    }
}
