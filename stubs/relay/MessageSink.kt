// Stand-in for the outside sink receiving relayed camera messages.
package relay

fun interface MessageSink {
    fun send(id: Int, data: Any)
}
