/*
 * Robolectric test of the client's bind life cycle, driven only through tasks posted to the main
 * looper: two calls bind, the binder dies, then two unbinds release the connection. Binding is
 * answered by a local Binder registered on the shadow application. onServiceDisconnected is kept
 * from firing on unbind, so only the tasks change the client's fields. The answered call must
 * finish with the binder, the waiting call must fail when the binder dies, and the connection must
 * be handed back only by the second unbind.
 */
package app.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {
    /** The bound service's binder; keeps the death recipient that LinkToDeathTask registers. */
    static final class RemoteBinder extends Binder implements IInterface {
        /**
         * Filled by linkToDeath so the test can fire binderDied by hand.
         */
        IBinder.DeathRecipient recipient;

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }
    }

    /** A call that answers with the interface at once, or waits for a reply that never comes. */
    static final class Call extends ServiceTask {
        final ServiceClient client;
        final boolean answers;

        /**
         * With answers false the completion source is never set, so that call stays pending until
         * the binder's death fails it.
         */
        Call(ServiceClient client, boolean answers) {
            super(new TaskCompletionSource());
            this.client = client;
            this.answers = answers;
        }

        @Override
        public void execute() {
            if (answers) {
                completionSource.setResult(client.serviceInterface);
            }
        }
    }

    @Test
    public void bindsDiesAndUnbindsThroughTheTasks() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, "test.RemoteService");
        RemoteBinder binder = new RemoteBinder();
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        // Stops unbindService from calling onServiceDisconnected, so the fields checked after the
        // unbinds show only what UnbindTask did.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Handler handler = new Handler(Looper.getMainLooper());
        ServiceClient client = new ServiceClient(app, new Logger("ServiceClientTest"), "RemoteService",
                new Intent().setComponent(component), b -> (IInterface) b, handler);

        Call answered = new Call(client, true);
        Call waiting = new Call(client, false);
        // Each task gets the call's completion source in both source slots plus the call itself.
        // Both are posted before idling, so they run in order in one pass.
        handler.post(new BindServiceTask(client, answered.completionSource, answered.completionSource, answered));
        handler.post(new BindServiceTask(client, waiting.completionSource, waiting.completionSource, waiting));
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(binder, answered.completionSource.getTask().getResult());
        assertSame(client.deathRecipient, binder.recipient);
        // Two calls are counted active while only one completion source is still held, the
        // answered call having finished.
        assertEquals(2, client.activeCalls.get());
        assertEquals(1, client.completionSources.size());

        // The hand-fired death must fail every held source with a RemoteException that names the
        // service, and must leave the set empty.
        binder.recipient.binderDied();
        Exception died = waiting.completionSource.getTask().getException();
        assertTrue(died instanceof RemoteException);
        assertEquals("RemoteService : Binder has died.", died.getMessage());
        assertTrue(client.completionSources.isEmpty());

        // Saved to check that the second unbind, not the first, passes this connection to
        // unbindService.
        BinderHolder connection = client.connection;
        // With two active calls, the first unbind keeps the interface and unbinds nothing.
        handler.post(new UnbindTask(client, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(client.serviceInterface);
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());

        // After the second unbind the interface and connection are null and the saved connection
        // has been unbound.
        handler.post(new UnbindTask(client, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(client.serviceInterface);
        assertNull(client.connection);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }
}
