/*
 * Routes call audio to one communication device (Android 12+ API).
 */
package audio

import android.media.AudioDeviceInfo
import android.media.AudioManager

object AudioRouting {
    fun routeTo(am: AudioManager, device: AudioDeviceInfo): Boolean = am.setCommunicationDevice(device)
}
