// Stand-in for the player host (obfuscated ExoPlayer implementation) holding the analytics collector and its listeners.
package host

class PlayerHost {
    val analytics = Analytics()

    class Analytics {
        val listeners = java.util.concurrent.CopyOnWriteArraySet<Any>()
    }
}
