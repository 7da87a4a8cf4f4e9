// Stand-in for the media player (obfuscated ExoPlayer internals) whose video output and source DeferredAction kind 1 swaps.
package player

import output.VideoOutput
import playback.PlaybackSource

open class VideoPlayer {
    var videoOutput: VideoOutput? = null
    var enableMetrics = false
    var source: PlaybackSource? = null
    var attached: Triple<VideoOutput, PlaybackSource, Boolean>? = null

    fun attach(output: VideoOutput, source: PlaybackSource, replace: Boolean) {
        attached = Triple(output, source, replace)
    }
}
