// Stand-in for the player's media source (an obfuscated media library class); only passed along.
package playback

open class PlaybackSource
