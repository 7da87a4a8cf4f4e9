/*
 * Client of the store's install-referrer service. State: 0 disconnected, 1 connecting, 2
 * connected, 3 closed.
 */
package referrer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.platform.InstallReferrerCallback
import binding.ReferrerServiceConnection
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import diagnostics.Logger

/**
 * Set to 1 just before binding and back to 0 when the store is missing or the bind is refused;
 * fetchDetails needs 2, and nothing in this class ever sets 2 or 3.
 */
class InstallReferrerConnection(val context: Context) {
    var state = 0
    var serviceConnection: ReferrerServiceConnection? = null
    /**
     * The stub fetchDetails calls; this class never assigns it, so it stays null until set from
     * elsewhere.
     */
    var service: IGetInstallReferrerService? = null

    /**
     * Wraps whatever bundle the service call returned, null included.
     */
    class Details(val bundle: Bundle?)

    /** Binds the store's service; a missing store gives setup code 2, a refused bind code 1. */
    fun startConnection(callback: InstallReferrerCallback) {
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
            .setComponent(ComponentName(STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService"))
        /**
         * Only the first matching service is looked at; it must belong to the store package and
         * name a class, otherwise setup code 2 is reported and no bind is tried.
         */
        val info = context.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo
        if (info == null || info.packageName != STORE || info.name == null) {
            state = 0
            Logger.log("Install Referrer service unavailable on device.")
            callback.handleSetupResult(2)
            return
        }
        state = 1
        /**
         * Kept before binding so fetchDetails' check can see it; it is left in place even when the
         * bind is refused.
         */
        serviceConnection = ReferrerServiceConnection(this, callback)
        /**
         * A copy of the intent is bound with auto-create; on success nothing is reported here,
         * only a refusal reports code 1.
         */
        if (!context.bindService(Intent(intent), serviceConnection!!, Context.BIND_AUTO_CREATE)) {
            Logger.log("Connection to service is blocked.")
            state = 0
            callback.handleSetupResult(1)
        }
    }

    fun fetchDetails(): Details {
        val connected = service
        check(state == 2 && connected != null && serviceConnection != null) { "Service not connected." }
        val request = Bundle()
        request.putString("package_name", context.packageName)
        // The request carries only this app's package name, and the returned bundle is wrapped
        // unchanged.
        return Details(connected.c(request))
    }

    companion object {
        const val STORE = "com.android.vending"
    }
}
