// Stand-in for the media library's ListenerSet holder: one listener, its pending event flags, released state.
package listeners

class ListenerHolder(val listener: Any) {
    var released = false
    var pending = false
    val flags = LinkedHashSet<Int>()
}
