/*
 * Robolectric tests of the activity's method channels, played from the Dart side through the
 * Flutter engine of a launched MainActivity. They cover window security, audio routing, device id
 * and country, and the install referrer. Each call is sent through the engine's executor and read
 * back after the main looper is idled. Replies are collected as values, "error <code>" or
 * "notImplemented". The referrer tests either register the store's referrer service with the
 * package manager and bind shadows or leave it out, and check the ok/referrer map in each case.
 */
package app.platform

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.WindowManager
import com.google.android.finsky.externalreferrer.GetInstallReferrerService
import com.velnorio.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(org.robolectric.RobolectricTestRunner::class)
class DeviceChannelsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = activity.application
    private val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

    /** Plays the Dart side; returns every reply the call produced once the main looper is idle. */
    private fun call(channel: String, method: String, args: Any? = null): List<Any?> {
        val replies = ArrayList<Any?>()
        // Errors and unimplemented methods become strings so every outcome fits in one list; more
        // than one entry would mean the handler replied more than once.
        activity.flutterEngine!!.dartExecutor.invokeMethod(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add("error $errorCode") }
            override fun notImplemented() { replies.add("notImplemented") }
        })
        // Replies that go through the main looper only arrive once it is idled; without this the
        // list could still be empty.
        shadowOf(Looper.getMainLooper()).idle()
        return replies
    }

    /**
     * Masks out FLAG_SECURE alone, so other window flags don't affect the comparisons.
     */
    private fun secureFlag() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE

    @Test
    fun secureSetsAndClearsTheWindowFlag() {
        // Both calls reply true; only the window flag shows whether the setting took effect.
        assertEquals(listOf(true), call("velnorio/secure", "secure", mapOf("on" to true)))
        assertNotEquals(0, secureFlag())
        assertEquals(listOf(true), call("velnorio/secure", "secure", mapOf("on" to false)))
        assertEquals(0, secureFlag())
    }

    @Test
    fun audioRoutesToSpeakerThenHeadset() {
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // With only the speaker on offer, loudspeaker must reply true, switch to communication
        // mode and pick the speaker.
        shadowOf(am).setAvailableCommunicationDevices(listOf(speaker))
        assertEquals(listOf(true), call("velnorio/audio", "loudspeaker"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.communicationDevice!!.type)
        am.clearCommunicationDevice() // Robolectric's built devices share one id
        shadowOf(am).setAvailableCommunicationDevices(listOf(speaker, headset))
        // Once the headset is also an output device, externalOutput and headset both reply true
        // and the wired headset becomes the communication device.
        shadowOf(am).addOutputDevice(headset, false)
        assertEquals(listOf(true), call("velnorio/audio", "externalOutput"))
        assertEquals(listOf(true), call("velnorio/audio", "headset"))
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.communicationDevice!!.type)
    }

    @Test
    fun headsetWithoutDeviceAndLoudspeakerWithoutSpeakerReplyFalse() {
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // With no communication devices, both routing calls reply false rather than an error, and
        // an unknown method on the same channel answers notImplemented.
        shadowOf(am).setAvailableCommunicationDevices(emptyList())
        assertEquals(listOf(false), call("velnorio/audio", "headset"))
        assertEquals(listOf(false), call("velnorio/audio", "loudspeaker"))
        assertEquals(listOf("notImplemented"), call("velnorio/audio", "volume"))
    }

    @Test
    fun idAndCountryFallBackFromBlankSimToNetwork() {
        // The id comes back as the stored ANDROID_ID. A SIM country of a single space counts as
        // blank, so country falls back to the network value upper-cased: de gives DE.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val tm = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        tm.setSimCountryIso(" ")
        tm.setNetworkCountryIso("de")
        assertEquals(listOf("a1b2c3"), call("velnorio/device", "id"))
        assertEquals(listOf("DE"), call("velnorio/device", "country"))
    }

    /**
     * Makes the referrer intent resolve to a service whose package and class match the store
     * component, and binds that intent to a GetInstallReferrerService built with the referrer
     * text.
     */
    private fun installStore() {
        val info = ResolveInfo()
        info.serviceInfo = ServiceInfo().apply { packageName = store.packageName; name = store.className }
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store)
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, store, GetInstallReferrerService("utm_source=ad"))
    }

    @Test
    fun referrerRepliesOnceAndUnbinds() {
        installStore()
        // A single reply carries the service's referrer, and exactly one connection has been
        // unbound by the time it arrives.
        assertEquals(listOf(mapOf("ok" to true, "referrer" to "utm_source=ad")), call("velnorio/referrer", "installReferrer"))
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun referrerMissingStoreGivesEmptyOkAndBlockedBindFails() {
        // With no store installed, the reply is still ok, with an empty referrer.
        assertEquals(listOf(mapOf("ok" to true, "referrer" to "")), call("velnorio/referrer", "installReferrer"))
        installStore()
        // The store resolves now but cannot be bound, so the same call replies ok false.
        shadowOf(app).declareComponentUnbindable(store)
        assertEquals(listOf(mapOf("ok" to false, "referrer" to "")), call("velnorio/referrer", "installReferrer"))
    }
}
