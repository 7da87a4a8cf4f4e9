// Stand-in for androidx.concurrent.futures.CallbackToFutureAdapter.Completer (obfuscated name); c = setException.
package androidx.concurrent.futures

class k_2 {
    var exception: Throwable? = null

    fun c(t: Throwable): Boolean {
        if (exception != null) return false
        exception = t
        return true
    }
}
