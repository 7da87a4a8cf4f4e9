/*
 * Connection to the store's referrer service; a connect reports setup code 0 to the callback.
 */
package binding

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.platform.InstallReferrerCallback
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import diagnostics.Logger
import referrer.InstallReferrerConnection

class ReferrerServiceConnection(
    val connection: InstallReferrerConnection,
    val callback: InstallReferrerCallback,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        Logger.log("Install Referrer service connected.")
        // The service is stored and state set to 2 before handleSetupResult(0), so the callback
        // runs with both already in place.
        connection.service = IGetInstallReferrerService.Stub.b(binder)
        connection.state = 2
        callback.handleSetupResult(0)
    }

    /**
     * A disconnect clears the service and resets state to 0 without telling the callback.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        Logger.log("Install Referrer service disconnected.")
        connection.service = null
        connection.state = 0
    }
}
