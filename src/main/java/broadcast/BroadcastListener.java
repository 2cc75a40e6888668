/*
 * Base class for broadcast receivers whose lifetime follows start and stop. start records the
 * context, lets the subclass fill an IntentFilter and then registers. stop unregisters and clears
 * the context. The context also serves as the started flag, so repeated start or stop calls are
 * ignored, and a broadcast with an action that arrives after stop is dropped rather than passed to
 * onAction.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class BroadcastListener {

    private Context appContext;

    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                dispatchAction(action, intent);
            }
        }
    };

    // actions are only forwarded while a context is attached
    private void dispatchAction(String action, Intent intent) {
        if (isStarted()) {
            onAction(action, intent);
        }
    }

    protected abstract void onAction(String action, Intent intent);

    protected Context getContext() {
        return appContext;
    }

    public final boolean isStarted() {
        return appContext != null;
    }

    public void start(Context context) {
        if (appContext == null) {
            // The context is stored before registering, so registerReceiver implementations can
            // read it through getContext.
            this.appContext = context;

            // Register for the broadcast action
            final IntentFilter filter = new IntentFilter();

            addFilters(filter);

            registerReceiver(filter);
        }
    }

    protected abstract void addFilters(IntentFilter filter);

    protected abstract void registerReceiver(IntentFilter filter);

    public void stop() {
        if (appContext != null) {
            unregisterReceiver();
            appContext = null;
        }
    }

    protected abstract void unregisterReceiver();
}
