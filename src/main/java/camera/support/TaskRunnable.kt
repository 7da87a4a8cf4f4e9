/*
 * Packs a target, an int and a payload into one Runnable and, on run, casts them according to kind
 * and performs one of several actions: delivering an activity result, reporting an IntentSender
 * failure, setting a frame-rate range on a WebRTC camera session, notifying subscribers,
 * forwarding events, starting or failing an exposure change, or relaying camera callbacks. The two
 * secondary constructors only reorder arguments, and the three-argument form always fixes kind at
 * 2. Each branch assumes target and payload have the types it casts to, so a mismatched kind
 * throws ClassCastException inside run. The int means something different in each branch, such as
 * a request code, an event id, a sequence id or an error code.
 */
package camera.support

import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.Log
import android.view.Surface
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.camera.core.CameraControl
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.util.Preconditions
import androidx.media3.common.util.ListenerSet
import cameracontrol.CallbackRelay
import cameracontrol.CameraController
import cameracontrol.CaptureCallbackWrapper
import cameracontrol.DeviceCallbackWrapper
import cameracontrol.ExposureController
import cameracontrol.ExposureResultListener
import cameracontrol.ExposureState
import cameracontrol.RequestProcessor
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.velnorio.app.filters.CameraFpsTask
import com.velnorio.app.filters.FrameFilterUtils
import events.EventReceiver
import events.EventUpdate
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.internal.Ref
import listeners.ListenerHolder
import payloads.EventPayload
import registry.CallbackEntry
import registry.ResultRegistry
import relay.MessageSink

/** Runs one of several posted tasks; [kind] selects which one. */
class TaskRunnable(
    val target: Any,
    val index: Int,
    val payload: Any,
    val kind: Int,
) : Runnable {

    /**
     * Always yields kind 2: the flag becomes target and the camera id becomes payload, matching
     * the casts in that branch.
     */
    constructor(
        index: Int,
        flag: Ref.BooleanRef,
        cameraId: String,
    ) : this(flag, index, cameraId, 2)

    /**
     * Sets the same fields as the primary constructor with payload and index swapped in the
     * parameter list; the differing parameter types keep the two signatures distinct.
     */
    constructor(
        target: Any,
        payload: Any,
        index: Int,
        kind: Int,
    ) : this(target, index, payload, kind)

    override fun run() {
        // Any kind other than 0 to 9 falls through to the device-error branch at the end.
        when (kind) {
            0 -> {
                val registry: ResultRegistry = target as ComponentResultRegistry
                val requestCode = index
                val result = (payload as ActivityResultContract.SynchronousResult<*>).value
                // A request code with no registered key is dropped without any effect.
                val key = registry.keysByCode.get(requestCode)
                if (key != null) {
                    val request = registry.entriesByKey[key] as CallbackEntry?
                    if (request?.callback == null) {
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults.put(key, result)
                    } else {
                        val contractCallback = request.callback as ActivityResultCallback<Any?>
                        // remove returns true only if the key was present, so a result reaches the
                        // callback at most once, and a key missing from launchedKeys gets nothing.
                        if (registry.launchedKeys.remove(key)) {
                            contractCallback.onActivityResult(result)
                        }
                    }
                }
            }

            1 -> {
                val registry: ResultRegistry = target as ComponentResultRegistry
                val requestCode = index
                val exception = payload as IntentSender.SendIntentException
                // Reports the failed IntentSender launch as result code 0
                // (Activity.RESULT_CANCELED) with an Intent whose action and extra carry the
                // exception.
                registry.dispatchResult(requestCode, 0, Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception))
            }

            2 -> {
                val generation = index
                val boundFlag = target as Ref.BooleanRef
                val cameraId = payload as String
                // Runs only if index still equals attachCounter and the flag is not yet set; a
                // task whose index no longer matches does nothing.
                if (generation == FrameFilterUtils.attachCounter && !boundFlag.element) {
                    // Reaches the WebRTC capturer's camera session by reflection to apply a frame-rate range.
                    var bound = false
                    try {
                        val plugin = FlutterWebRTCPlugin.sharedSingleton
                        if (plugin != null) {
                            val methodHandler = FrameFilterUtils.getFieldValue(plugin, "methodCallHandler")
                            if (methodHandler != null) {
                                val userMediaImpl = FrameFilterUtils.getFieldValue(methodHandler, "getUserMediaImpl")
                                if (userMediaImpl != null) {
                                    val getCapturerInfo = userMediaImpl.javaClass.getMethod("getCapturerInfo", String::class.java)
                                    val info = getCapturerInfo.invoke(userMediaImpl, cameraId)
                                    if (info != null) {
                                        val videoCapturer = info.javaClass.getField("capturer").get(info)
                                        if (videoCapturer != null) {
                                            // Capturers that are not Camera2Capturer are left
                                            // untouched but still count as bound.
                                            val isCamera2 = videoCapturer.javaClass.name.endsWith("Camera2Capturer")
                                            if (isCamera2) {
                                                val session = FrameFilterUtils.getFieldValue(videoCapturer, "currentSession")
                                                if (session != null) {
                                                    val device = FrameFilterUtils.getFieldValue(session, "cameraDevice") as? CameraDevice
                                                    if (device != null) {
                                                        val captureSession = FrameFilterUtils.getFieldValue(session, "captureSession") as? CameraCaptureSession
                                                        if (captureSession != null) {
                                                            val surface = FrameFilterUtils.getFieldValue(session, "surface") as? Surface
                                                            if (surface != null) {
                                                                val handler = FrameFilterUtils.getFieldValue(session, "cameraThreadHandler") as? Handler
                                                                if (handler != null) {
                                                                    val cameraManager = (FrameFilterUtils.getFieldValue(videoCapturer, "cameraManager") as? CameraManager)
                                                                    if (cameraManager != null) {
                                                                        val characteristics = cameraManager.getCameraCharacteristics(device.id)
                                                                        val ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                                                                        if (ranges != null) {
                                                                            // pickFpsRange gets the advertised ranges and 30; a
                                                                            // null result skips the post but bound is still set
                                                                            // to true.
                                                                            val fpsRange = FrameFilterUtils.pickFpsRange(ranges, 30)
                                                                            if (fpsRange != null) {
                                                                                // ISO is the upper end of the sensor sensitivity
                                                                                // range, or 0 if the camera reports none.
                                                                                val iso = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.upper ?: 0
                                                                                // The frame-rate work is posted to the capturer's
                                                                                // own camera thread handler rather than run on this
                                                                                // thread.
                                                                                handler.post(CameraFpsTask(device, captureSession, surface, handler, fpsRange, ranges, iso))
                                                                            }
                                                                        }
                                                                        bound = true
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                bound = true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // Reflection and camera failures are logged, not rethrown, and bound stays
                        // false because every assignment to true comes after the calls that can
                        // throw.
                        Log.w("FrameFilter", "camera frame range: $t")
                    }
                    boundFlag.element = bound
                }
            }

            3 -> {
                val subscribers = target as CopyOnWriteArraySet<ListenerHolder>
                val event = index
                val listenerEvent = payload as ListenerSet.Event<Any>
                // CopyOnWriteArraySet iterates over a snapshot, so subscribers added or removed
                // during dispatch do not affect this loop.
                for (subscriber in subscribers) {
                    if (!subscriber.released) {
                        // An event of -1 records no flag, but the subscriber is still marked
                        // pending and invoked.
                        if (event != -1) {
                            subscriber.flags.add(event)
                        }
                        subscriber.pending = true
                        listenerEvent.invoke(subscriber.listener)
                    }
                }
            }

            4 -> {
                val receiver = target as EventReceiver
                val eventPayload = payload as EventPayload
                receiver.onPayload(index, eventPayload)
            }

            5 -> {
                val receiver = target as EventReceiver
                val update = payload as EventUpdate
                receiver.onUpdate(index, update)
            }

            6 -> {
                val exposureController = target as ExposureController
                val completer = payload as CallbackToFutureAdapter.Completer<*>
                val exposureIndex = index
                val cameraController = exposureController.control as CameraController
                // When active, any running exposure change is cancelled first; the state checks
                // that follow require both running fields to be null at that point.
                if (exposureController.active) {
                    exposureController.cancelRunning()
                    Preconditions.checkState(exposureController.runningCompleter == null, "mRunningCompleter should be null when starting set a new exposure compensation value")
                    Preconditions.checkState(exposureController.runningListener == null, "mRunningCaptureResultListener should be null when starting set a new exposure compensation value")
                    val resultListener = ExposureResultListener(exposureIndex, completer)
                    // Both running fields are set before the listener is registered and the
                    // session config is updated.
                    exposureController.runningListener = resultListener
                    exposureController.runningCompleter = completer
                    cameraController.addCaptureResultListener(resultListener)
                    cameraController.updateSessionConfig()
                } else {
                    // When inactive, the state's index is reset to 0 under its lock and the
                    // completer is failed with OperationCanceledException.
                    val exposureState = exposureController.state as ExposureState
                    run {
                        synchronized(exposureState.lock) {
                            exposureState.index = 0
                        }
                    }
                    completer.setException(CameraControl.OperationCanceledException("Camera is not active."))
                }
            }

            7 -> {
                val processor = target as RequestProcessor
                val completer = payload as CallbackToFutureAdapter.Completer<*>
                // Forwards index and payload unchanged.
                processor.process(index, completer)
            }

            8 -> {
                val relay = target as CallbackRelay
                val requestId = index
                // captureData is passed through as-is, with no cast.
                val captureData = payload
                (relay.sink as MessageSink).send(requestId, captureData)
            }

            9 -> {
                target as CaptureCallbackWrapper
                // index is the sequence id handed to onCaptureSequenceAborted.
                payload as CameraCaptureSession
                (target.wrapped as CameraCaptureSession.CaptureCallback).onCaptureSequenceAborted(payload, index)
            }

            else -> {
                val errorCode = index
                val wrapper = target as DeviceCallbackWrapper
                val device = payload as CameraDevice
                val callback = wrapper.wrapped as CameraDevice.StateCallback
                // index is the error code handed to onError.
                callback.onError(device, errorCode)
            }
        }
    }
}
