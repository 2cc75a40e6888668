/*
 * Listens for the ANT channel-provider state broadcast, records the reported channel count under a
 * lock and passes the count and the new-channels flag to subclass hooks. onChannelsAvailable runs
 * only when that flag is set. sendChannelProviderState sends the same action.
 */
package ant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import broadcast.ContextBroadcastRegistrar;

public class ChannelProviderReceiver extends ContextBroadcastRegistrar {
    // Last reported number of available channels, guarded by its own lock.
    private final ChannelCountHolder lock = new ChannelCountHolder();

    /**
     * Sets only the count extra, so a receiver of this intent reads the new-channels flag as false
     * and does not call onChannelsAvailable.
     */
    static void sendChannelProviderState(Context context, int channelCount) {
        Intent stateIntent = new Intent("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
        stateIntent.putExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", channelCount);
        ContextBroadcastRegistrar.sendIntent(context, stateIntent);
    }


    /**
     * Missing extras read as false and 0; the count is stored before either hook runs.
     */
    @Override protected void onAction(String action, Intent aIntent) {
        if (!action.equals("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED")) return;

        //check if new channels have become available
        final boolean newChannelAvailable =    aIntent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);
        final int newNumChannels = aIntent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);
        synchronized (lock) {
            lock.channelCount = newNumChannels;
        }

        onChannelProviderStateChanged(newChannelAvailable, newNumChannels);

        if (newChannelAvailable) {
            onChannelsAvailable(newNumChannels);
        }
    }

    @Override protected void addFilters(IntentFilter oIF) {
        oIF.addAction("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
    }

    protected void onChannelProviderStateChanged(boolean newChannelAvailable, int channelCount) { throw null; }
    protected void onChannelsAvailable(int channelCount) { }

    private static class ChannelCountHolder {
        int channelCount = 0;
    }
}
