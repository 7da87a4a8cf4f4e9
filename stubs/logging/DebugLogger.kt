// Stand-in for the media library's logger; warn goes to android.util.Log.
package logging

object DebugLogger {
    @JvmStatic
    fun warn(tag: String, message: String) {
        android.util.Log.w(tag, message)
    }
}
