/*
 * Turns the response code of an install-referrer service setup into a single reply for a Flutter
 * call. The reply goes through ReferrerResultPoster, so it runs on the handler's thread and is
 * sent at most once per shared doneFlag. Code 0 reads the referrer and then tears down the
 * connection, code 2 reports ok with an empty referrer, and every other code reports failure.
 */
package app.platform

import referrer.InstallReferrerConnection
import diagnostics.Logger
import android.os.Bundle
import android.os.Handler
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref.BooleanRef

class InstallReferrerCallback(
    val connection: InstallReferrerConnection,
    val handler: Handler,
    val doneFlag: BooleanRef,
    val result: MethodChannel.Result,
) {
    fun handleSetupResult(responseCode: Int) {
        when (responseCode) {
            0 -> {
                // A missing key or any exception during the fetch gives an empty string, so a
                // successful setup still replies ok.
                val referrer = try {
                    (connection.fetchDetails().bundle as Bundle).getString("install_referrer").orEmpty()
                } catch (_: Exception) {
                    ""
                }
                try {
                    // The connection is marked with state 3 and the service is unbound; errors
                    // here are ignored so that the reply below is still posted.
                    connection.state = 3
                    connection.serviceConnection?.let { serviceConnection ->
                        Logger.log("Unbinding from service.")
                        connection.context.unbindService(serviceConnection)
                        connection.serviceConnection = null
                    }
                    connection.service = null
                } catch (_: Exception) {
                }
                ReferrerResultPoster.postReferrer(handler, doneFlag, result, true, referrer)
            }

            2 ->
                ReferrerResultPoster.postReferrer(handler, doneFlag, result, true, "")

            else ->
                ReferrerResultPoster.postReferrer(handler, doneFlag, result, false, "")
        }
    }
}
