/*
 * The app's only activity: registers the filter, secure-window, audio, device and install-referrer
 * method channels on the Flutter engine, and answers whether a headset is plugged in.
 */
package com.velnorio.app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.platform.InstallReferrerCallback
import app.platform.DeviceMethodHandler
import com.velnorio.app.filters.BeautyProcessor
import com.velnorio.app.filters.FrameFilterChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import referrer.InstallReferrerConnection

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The base setup runs first; then each channel gets its handler on the engine's binary
        // messenger.
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // BeautyProcessor's static context is the application context, not the activity.
        BeautyProcessor.context = applicationContext
        MethodChannel(messenger, "velnorio/filters").setMethodCallHandler(FrameFilterChannel(applicationContext))
        // The secure, audio and device channels share one handler class, each instance built with
        // this activity and its own number, 0, 1 or 2.
        MethodChannel(messenger, "velnorio/secure").setMethodCallHandler(DeviceMethodHandler(this, 0))
        MethodChannel(messenger, "velnorio/audio").setMethodCallHandler(DeviceMethodHandler(this, 1))
        MethodChannel(messenger, "velnorio/device").setMethodCallHandler(DeviceMethodHandler(this, 2))
        // Only installReferrer is answered; any other method gets notImplemented.
        MethodChannel(messenger, "velnorio/referrer").setMethodCallHandler { call, result ->
            if (call.method == "installReferrer") installReferrer(result) else result.notImplemented()
        }
    }

    fun installReferrer(result: MethodChannel.Result) {
        // A fresh connection is made per call; the callback gets it, a main-looper Handler, a new
        // BooleanRef and the channel result to answer Dart with.
        val connection = InstallReferrerConnection(applicationContext)
        connection.startConnection(InstallReferrerCallback(connection, Handler(Looper.getMainLooper()), Ref.BooleanRef(), result))
    }

    fun hasHeadsetOutput(): Boolean {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        // This is true when any output is a wired headset or headphones, a USB headset, or
        // Bluetooth SCO or A2DP; a built-in speaker alone gives false.
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        }
    }
}
