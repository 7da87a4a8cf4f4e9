/*
 * One handler class serves three Flutter method channels, and kind chooses which methods it
 * answers. Kind 0 toggles a secure flag on the UI thread, kind 1 routes call audio to a headset or
 * the loudspeaker, and any other kind returns the ANDROID_ID and a country code. Every known
 * method replies once. Unknown names get notImplemented, and caught failures are reported as false
 * or null instead of errors. Both audio methods first switch to communication mode. From Android
 * 12 (S) they use the communication-device API, and below it the older Bluetooth SCO and
 * speakerphone calls.
 */
package app.platform

import audio.AudioRouting
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.velnorio.app.MainActivity
import text.Strings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceMethodHandler(
    val activity: MainActivity,
    val kind: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
                if (call.method == "secure") {
                    // A missing or null "on" argument is treated as false.
                    val secure = call.argument<Boolean>("on") ?: false
                    activity.runOnUiThread(SecureFlagSetter(secure, activity))
                    // This reply is sent at once, before the queued UI-thread job has run.
                    result.success(true)
                } else {
                    result.notImplemented()
                }
            }

            1 -> when (call.method) {
                "headset" -> {
                    val ok = try {
                        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // The mode is written only when it differs; the communication-device list
                        // and routing below act within this mode.
                        if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
                            am.mode = AudioManager.MODE_IN_COMMUNICATION
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Device types in order of preference.
                            val priority = intArrayOf(
                                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                                AudioDeviceInfo.TYPE_BLE_HEADSET,
                                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                                AudioDeviceInfo.TYPE_USB_HEADSET,
                                AudioDeviceInfo.TYPE_HEARING_AID,
                            )
                            val devices = am.availableCommunicationDevices
                            // Goes through the types in priority order and picks the first with an
                            // available device; with both a wired headset and a Bluetooth SCO
                            // device present, SCO wins.
                            val target = priority
                                .asSequence()
                                .map { type -> devices.firstOrNull { it.type == type } }
                                .firstOrNull { it != null }
                            if (target == null) {
                                false
                            } else {
                                val current = am.communicationDevice
                                // Routing happens only when no device is selected or a different
                                // one is, and both cases return true.
                                if (current == null || current.id != target.id) {
                                    AudioRouting.routeTo(am, target)
                                }
                                true
                            }
                        } else {
                            // Below S, the result is true even when no SCO output exists; only the
                            // SCO case changes routing.
                            @Suppress("DEPRECATION")
                            val hasScoOutput = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                                .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                            if (hasScoOutput) {
                                @Suppress("DEPRECATION")
                                if (!am.isBluetoothScoOn) am.startBluetoothSco()
                                @Suppress("DEPRECATION")
                                am.isBluetoothScoOn = true
                            }
                            true
                        }
                    } catch (_: Exception) {
                        false
                    }
                    // Any exception above, including a failed routeTo, replies false rather than
                    // an error.
                    result.success(ok)
                }

                "externalOutput" -> result.success(activity.hasHeadsetOutput())

                "loudspeaker" -> {
                    val ok = try {
                        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
                            am.mode = AudioManager.MODE_IN_COMMUNICATION
                        }
                        // When a headset output is already present, this returns true without
                        // touching routing, so audio stays on the headset.
                        if (activity.hasHeadsetOutput()) {
                            true
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val devices = am.availableCommunicationDevices
                            // Unlike the headset priority list, hearing aids are not counted here,
                            // so a hearing aid alone does not block the speaker.
                            val hasExternal = devices.any {
                                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                            }
                            // An external device counts as success without routing to the speaker.
                            if (hasExternal) {
                                true
                            } else {
                                val speaker = devices
                                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                                // If no built-in speaker appears among the communication devices,
                                // the reply is false.
                                if (speaker == null) {
                                    false
                                } else {
                                    AudioRouting.routeTo(am, speaker)
                                    true
                                }
                            }
                        } else {
                            // Speakerphone is turned on only when neither a wired headset nor SCO
                            // is active, yet the reply is true either way.
                            if (!am.isWiredHeadsetOn && !am.isBluetoothScoOn) {
                                @Suppress("DEPRECATION")
                                am.isSpeakerphoneOn = true
                            }
                            true
                        }
                    } catch (_: Exception) {
                        false
                    }
                    result.success(ok)
                }

                else -> result.notImplemented()
            }

            else -> {
                if (call.method == "id") {
                    // Any exception reading ANDROID_ID replies null instead of an error.
                    val id = try {
                        Settings.Secure.getString(
                            activity.contentResolver,
                            Settings.Secure.ANDROID_ID,
                        )
                    } catch (_: Exception) {
                        null
                    }
                    result.success(id)
                } else if (call.method == "country") {
                    val tm =
                        activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    // SIM country first, network country as fallback.
                    val raw = try {
                        // A SIM country that Strings.isBlank rejects falls back to the network
                        // country, and a missing TelephonyManager gives null.
                        tm?.simCountryIso?.takeIf { !Strings.isBlank(it) }
                            ?: tm?.networkCountryIso
                    } catch (_: Exception) {
                        null
                    }
                    // The code is uppercased, so "us" becomes "US", and null is passed through as
                    // null.
                    result.success(raw?.uppercase())
                } else {
                    result.notImplemented()
                }
            }
        }
    }
}
