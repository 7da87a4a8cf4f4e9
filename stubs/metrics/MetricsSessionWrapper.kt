// Stand-in for the media library's media-metrics listener wrapping a platform PlaybackSession.
package metrics

import android.content.Context
import android.media.metrics.PlaybackSession

class MetricsSessionWrapper(val context: Context, val playbackSession: PlaybackSession)
