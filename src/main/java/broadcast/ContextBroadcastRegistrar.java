/*
 * Registers and unregisters the shared receiver on the context passed to start. It also offers a
 * static helper that sends a broadcast through a given context. Registering and unregistering do
 * nothing when no context is attached.
 */
package broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class ContextBroadcastRegistrar extends BroadcastListener {

    public static void sendIntent(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    @Override
    protected void registerReceiver(IntentFilter filter) {
        Context context = getContext();
        if (context != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void unregisterReceiver() {
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(receiver);
        }
    }

}
