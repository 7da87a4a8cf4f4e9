// Stand-in for the media library's ListenerSet.Event: the call made on each listener.
package listeners

fun interface ListenerEvent {
    fun invoke(listener: Any)
}
