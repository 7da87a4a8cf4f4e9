// Stand-in for androidx.activity's ActivityResultCallback.
package registry

fun interface ResultCallback {
    fun onResult(result: Any?)
}
