/*
 * Log output of a ServiceClient under one tag; messages are String.format patterns.
 */
package app.binder;

import android.util.Log;

public final class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public void error(Throwable error, String format, Object... args) {
        Log.e(tag, String.format(format, args), error);
    }
}
