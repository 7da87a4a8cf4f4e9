// Stand-in for the player's video output (a surface holder in the media library) that can be released once.
package output

open class VideoOutput {
    private var released = false
    fun isReleased() = released
    fun release() { released = true }
}
