/*
 * Completion listener chosen by kind. Kind 7: when a ServiceClient call's completion source
 * completes, it is removed from the client's completion sources under the client's lock.
 */
package callbacks;

import app.binder.ServiceClient;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class CompletionListener implements OnCompleteListener {
    public final int kind;
    public final Object owner;
    public final Object source;

    public CompletionListener(int kind, Object owner, Object source) {
        this.kind = kind;
        this.owner = owner;
        this.source = source;
    }

    @Override
    public void onComplete(Task task) {
        switch (kind) {
            case 7:
                ServiceClient client = (ServiceClient) owner;
                synchronized (client.lock) {
                    client.completionSources.remove((TaskCompletionSource) source);
                }
                return;
        }
    }
}
