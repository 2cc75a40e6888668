/*
 * Owns one ANT channel for a ChannelConfig and turns the library's callbacks into calls on
 * abstract hooks that a subclass implements. requestAccess checks platform support, acquires a
 * channel through AntFacade, opens it and then calls onChannelAcquired. releaseAccess releases the
 * channel and calls onChannelReleased on every call. The acquired AntChannelProxy lives in
 * accessHolder and is read or changed only under that object's lock. Data messages and channel
 * events go straight to onDataMessage and onChannelEvent on the thread that delivers them, while
 * channel death and background-scan changes are posted to the handler before they act.
 */
package ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import app.logging.CounterLogger;
import app.logging.Logger;
import app.logging.TagLogger;
import ant.platform.AntChecker;
import units.TimePeriod;

abstract class AntChannelManager {

    private final ChannelConfig config;
    protected final Handler handler; // for scheduling callbacks
    /**
     * Gets one increment per RX_FAIL channel event, which is not logged one by one; the
     * constructor keys it by the network type and the a() and b() values of the channel id.
     */
    private final CounterLogger rxFailLimiter;
    private final CounterLogger collisionLimiter;
    /**
     * Holds the acquired channel; its lock guards every read and write of the channel field, and
     * null means no channel is held.
     */
    private final AccessHolder accessHolder = new AccessHolder();

    private static class AccessHolder {
        /**
         * Null until requestAccess acquires a channel, and null again after releaseAccess.
         */
        AntChannelProxy channel;
    }

    protected abstract TagLogger getLogger();
    /**
     * Called on the delivering thread for every CHANNEL_EVENT, after the event has been counted or
     * logged; no hop to the handler happens first.
     */
    protected abstract void onChannelEvent(EventCode event);
    /**
     * Called on the delivering thread for broadcast, acknowledged and burst data alike.
     */
    protected abstract void onDataMessage(DataMessage dataMessage);
    /**
     * Called after every releaseAccess, including one that found no channel, and may run inside
     * requestAccess while accessHolder is locked.
     */
    protected abstract void onChannelReleased();
    /**
     * Called only after requestAccess has acquired and opened a channel, and only after its lock
     * is dropped.
     */
    protected abstract void onChannelAcquired();

    AntChannelManager(ChannelConfig config, Handler handler) {
        this.config = config;
        this.handler = handler;
        final AntNetworkType networkType = config.getDeviceType();
        final ChannelId channelId = config.getChannelId();
        // Prefix for both counter keys, so managers with a different network type or channel id
        // count separately.
        final String base = "ANTChannelManager:" + networkType + ":" + channelId.a() + ":" + channelId.b();
        rxFailLimiter = new CounterLogger(base + ":RX_FAIL", 50);
        collisionLimiter = new CounterLogger(base + ":COLLISION", 50);
    }

    /**
     * Returns null when v() is false or the message has no ExtendedData; otherwise it returns what
     * b() of that ExtendedData gives.
     */
    protected static Rssi rssiOf(DataMessage eventMessage) {
        if (!eventMessage.v()) return null;
        ExtendedData oExt = eventMessage.n();
        if (oExt == null) return null;
        return oExt.b();
    }

    /**
     * Three of the four adapter callbacks only log; c forwards a non-null BackgroundScanState to
     * onBackgroundScanStateChange on the handler's thread.
     */
    protected final IAntAdapterEventHandler adapterHandler = new IAntAdapterEventHandler() {

        @Override public void a(LibConfig libConfig) {
            getLogger().verbose("<< ANT onLibConfigChange pre", libConfig); }

        @Override public void b(BurstState burstState) {
            getLogger().warn("onBurstStateChange unexpected", burstState); }

        @Override public void c(final BackgroundScanState state) {
            // A null state is dropped here, so onBackgroundScanStateChange never receives null.
            if (state == null) return;
            handler.post(new Runnable() { @Override public void run() { onBackgroundScanStateChange(state); } });
        }

        @Override public void d(EventBufferSettings eventBufferSettings) {
            getLogger().verbose("<< ANT onEventBufferSettingsChange pre", eventBufferSettings); }
    };

    protected final IAntChannelEventHandler channelHandler = new IAntChannelEventHandler() {

        // Wraps each parcel in its typed message; a null type or parcel, and any type not listed
        // below, reaches no hook.
        @Override public void a(MessageFromAntType messageEnum, AntMessageParcel messageParcel) {
            if (messageEnum == null || messageParcel == null) return;
            switch (messageEnum) {

            case BROADCAST_DATA: {
                BroadcastDataMessage message = new BroadcastDataMessage(messageParcel);
                onDataMessage(message);
                break;
            }

            case ACKNOWLEDGED_DATA: {
                getLogger().verbose("<< ANT onReceiveMessage ACKNOWLEDGED_DATA");
                AcknowledgedDataMessage message = new AcknowledgedDataMessage(messageParcel);
                onDataMessage(message);
                break;
            }

            case BURST_TRANSFER_DATA: {
                getLogger().verbose("<< ANT onReceiveMessage BURST_TRANSFER_DATA");
                BurstTransferDataMessage message = new BurstTransferDataMessage(messageParcel);
                onDataMessage(message);
                break;
            }

            case CHANNEL_EVENT: {
                EventCode eventCode = new ChannelEventMessage(messageParcel).n();
                // RX_FAIL and CHANNEL_COLLISION only bump their counters, the other listed codes
                // get a verbose log, and unlisted codes get neither; in every case the event then
                // reaches onChannelEvent.
                switch (eventCode) {
                case RX_FAIL: rxFailLimiter.increment(); break;
                case CHANNEL_COLLISION: collisionLimiter.increment(); break;

                case RX_SEARCH_TIMEOUT:
                case TX:
                case TRANSFER_RX_FAILED:
                case TRANSFER_TX_COMPLETED:
                case TRANSFER_TX_FAILED:
                case CHANNEL_CLOSED:
                case RX_FAIL_GO_TO_SEARCH:
                case TRANSFER_TX_START:
                case UNKNOWN:
                    getLogger().verbose("<< ANT onReceiveMessage CHANNEL_EVENT", eventCode);
                    break;
                }

                onChannelEvent(eventCode);
                break;
            }

            // Status is only logged; no hook is told.
            case CHANNEL_STATUS: {
                ChannelState state = new ChannelStatusMessage(messageParcel).v();
                getLogger().verbose("<< ANT ChannelStatusMessage", state);
                break;
            }

            }
        }

        // Channel death is handled on the handler's thread by releasing the channel, which in turn
        // reaches onChannelReleased.
        @Override public void b() {
            getLogger().verbose("<< onChannelDeath pre");
            handler.post(new Runnable() {
                @Override public void run() {
                    getLogger().verbose("<< onChannelDeath post");
                    releaseAccess("onAntChannelDeath");
                }
            });
        }
    };

    protected AntNetworkType getDeviceType() { return config.getDeviceType(); }
    /**
     * The lock makes the read consistent, but the returned proxy can be null and can be released
     * by another thread once the lock is dropped.
     */
    protected AntChannelProxy getChannel() { synchronized (accessHolder) { return accessHolder.channel; }}

    private void onBackgroundScanStateChange(BackgroundScanState state) {
        // Only background-scan configs react; any other config ignores scan state changes.
        if (!config.isBackgroundScan()) return;

        final String dbgTag2 = "onAntBackgroundScanStateChange " + describeScanState(state);
        // The channel is reopened only when neither d() nor e() holds, the case describeScanState
        // reports as NONE; PROGRESS and CFG are left alone.
        if (!state.d() && !state.e()) {
            getLogger().info(dbgTag2);
            openChannel(dbgTag2);
            return;
        }

        getLogger().verbose(dbgTag2, "bg scan in progress, ignore");
    }

    /**
     * Opens the held channel with the config's channel id and returns true on success, and for a
     * background-scan config also when the background scan is already in use. Every false return
     * leaves no channel held: either none was held, or this method released it.
     */
    private boolean openChannel(String dbgTag1) {
        final String dbgTag2 = dbgTag1 + " openChannel";
        AntChannelProxy channel = getChannel();
        if (channel == null) { getLogger().error("openChannel no channel"); return false; }

        AntChannelProxy.OpenResult r = channel.open(config.getChannelId());
        switch (r) {
        case SUCCESS:
            getLogger().info(dbgTag2, "open", r);
            return true;

        case BACKGROUND_SCAN_IN_USE:
            // For a background-scan channel a busy background scan counts as opened; any other
            // config treats it as a failure and gives the channel up.
            if (config.isBackgroundScan()) {
                getLogger().warn(dbgTag2, "open", r);
                return true;
            } else {
                getLogger().error(dbgTag2, "open", r, "unexpected");
                releaseAccess(dbgTag2);
                return false;
            }

        case REMOTE_EXCEPTION:
        case COMMAND_FAILED:
            getLogger().error(dbgTag2, "open", r);
            releaseAccess(dbgTag2);
            return false;
        }
        Logger.logAssert(r);
        return false;
    }

    /**
     * Builds "type reason" from the exception and appends the response code only when the reason
     * is CHANNEL_RESPONSE; a missing response message makes that code print as null.
     */
    static String describeFailure(AntCommandFailedException ex) {
        MessageFromHostType messageFromHostType = ex.a();
        AntCommandFailureReason failureReason = ex.b();

        if (failureReason == AntCommandFailureReason.CHANNEL_RESPONSE) {
            ChannelResponseMessage crm = ex.c();
            final ResponseCode responseCode = crm == null ? null : crm.n();
            return messageFromHostType + " " + failureReason + " " + responseCode;
        }

        return messageFromHostType + " " + failureReason;
    }

    /**
     * e() is checked before d(), so a state where both hold reads PROGRESS.
     */
    static String describeScanState(BackgroundScanState state) {
        if (state == null) return "null";
        if (state.e()) return "PROGRESS";
        if (state.d()) return "CFG";
        return "NONE";
    }

    /**
     * The empty tag makes log lines read " releaseAccess" with a leading space.
     */
    public void release() { releaseAccess(""); }

    /**
     * Releases and clears the channel under the lock, then calls onChannelReleased after leaving
     * its synchronized block; a repeat call skips the release but still calls the hook.
     */
    protected final void releaseAccess(String dbgTag1) {
        final String dbgTag2 = dbgTag1 + " releaseAccess";

        synchronized (accessHolder) {
            if (accessHolder.channel != null) {
                getLogger().info(dbgTag2);
                accessHolder.channel.release();
                accessHolder.channel = null;
            } else {
                getLogger().verbose(dbgTag2, "already released");
            }
        }

        onChannelReleased();
    }

    /**
     * Returns true at once, without calling onChannelAcquired again, if a channel is already held.
     * Otherwise it needs AntChecker to report SUPPORTED and AntFacade to return a channel, and
     * then opens it. The whole sequence runs under the accessHolder lock, so a second caller waits
     * and then finds the held channel. The hook runs only on success and only after the lock is
     * dropped; the elapsed time is logged in milliseconds.
     */
    public boolean requestAccess(Context context) {
        final long startMs = TimePeriod.nowMillis();
        boolean ok = false;

        synchronized (accessHolder) {
            if (accessHolder.channel != null) {
                getLogger().error("requestAccess", "already requested");
                return true;
            }

            AntChecker.Status supported = AntChecker.checkStatus(context);
            if (supported != AntChecker.Status.SUPPORTED) {
                getLogger().error("requestAccess", "not supported", supported);
                return false;
            }

            getLogger().info("requestAccess");
            accessHolder.channel = AntFacade.acquireChannel(context, config, adapterHandler, channelHandler);
            if (accessHolder.channel == null) {
                getLogger().error("requestAccess", "acquireChannel FAILED");
                return false;
            }

            // On failure openChannel has already released the channel and called
            // onChannelReleased, still inside this lock.
            ok = openChannel("requestAccess");
            getLogger().infoOrError(ok, "requestAccess", "took", TimePeriod.elapsedSince(startMs), "ms");
        }

        if (ok) onChannelAcquired();
        return ok;
    }
}
