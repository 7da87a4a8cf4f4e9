/*
 * The ServiceConnection of a ServiceClient. A connected binder is handed to LinkToDeathTask and a
 * lost connection to UnbindTask kind 0, both run on the client's handler.
 */
package app.binder;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class BinderHolder implements ServiceConnection {
    public final ServiceClient client;

    public BinderHolder(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        client.logger.debug("BinderHolder.onServiceConnected(%s)", name);
        client.handler.post(new LinkToDeathTask(this, binder));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.logger.debug("BinderHolder.onServiceDisconnected(%s)", name);
        client.handler.post(new UnbindTask(this, 0));
    }
}
