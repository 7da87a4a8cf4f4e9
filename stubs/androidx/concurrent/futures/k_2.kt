// Stand-in for androidx.concurrent.futures.CallbackToFutureAdapter.Completer (obfuscated name); c = setException.
// Nothing here waits on the future, so c keeps nothing and reports the failure as set.
package androidx.concurrent.futures

class k_2 {
    fun c(@Suppress("UNUSED_PARAMETER") t: Throwable): Boolean = true
}
