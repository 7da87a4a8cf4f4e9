/*
 * UI-thread job that sets or clears FLAG_SECURE on the activity's window.
 */
package app.platform

import android.view.WindowManager
import com.velnorio.app.MainActivity

class SecureFlagSetter(val secure: Boolean, val activity: MainActivity) : Runnable {
    override fun run() {
        if (secure) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
