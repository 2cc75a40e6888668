/*
 * Specialises AntChannelManager for one sensor: it keeps a DeviceState and at most one pending
 * acknowledged send, and reports data, RSSI, state changes and ack outcomes to a Listener. Data
 * and the channel events it acts on are posted to the handler. There the state moves to TRACKING
 * on data, to SEARCHING on RX_FAIL_GO_TO_SEARCH and to CLOSED once the channel is released.
 * sendAcknowledgedData stores the caller's ack id, and a later transfer-completed or
 * transfer-failed event, or a release, hands it back with the result.
 */
package ant;

import android.os.Handler;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;

import java.util.Arrays;

import app.logging.TagLogger;

// An AntChannelManager that tracks a DeviceState
public final class DeviceChannelManager extends AntChannelManager {
    /**
     * Guards deviceState and pendingAckId together; listener calls happen after its blocks, unless
     * a caller already holds the lock.
     */
    private final DeviceStateHolder stateHolder = new DeviceStateHolder();
    private final TagLogger logger;
    private final Listener listener;

    public interface Listener {
        void onRssi(int dbm);
        void onData(byte[] data);
        void onDeviceStateChanged(DeviceState deviceState);
        void onAckResult(Object ackId, boolean ok);
    }

    public DeviceChannelManager(ChannelConfig channelConfig, Listener listener, String name, Handler handler) {
        super(channelConfig, handler);
        this.listener = listener;
        this.logger = new TagLogger("ANTChannelManagerDevice-" + name);
    }

    /**
     * Does nothing when the state is unchanged, so a stream of data messages reports TRACKING
     * once; the listener is told after this method's synchronized block.
     */
    private void setDeviceState(DeviceState newState, String dbgTag1) {
        synchronized (stateHolder) {
            if (stateHolder.deviceState == newState) return;

            final String dbgTag2 = dbgTag1 + " setDeviceState";
            logger.debug(dbgTag2, stateHolder.deviceState, "to", newState);
            stateHolder.deviceState = newState;
        }

        listener.onDeviceStateChanged(newState);
    }

    @Override protected TagLogger getLogger() { return logger; }

    @Override protected void onChannelEvent(EventCode event) {
        final String dbgTag1 = "onAntReceiveChannelEventMessage " + event;

        switch (event) {
        // The release is posted rather than run here, so onChannelReleased and the listener run on
        // the handler's thread.
        case CHANNEL_CLOSED:
            logger.info(">> Thread releaseAccess in", dbgTag1);
            handler.post(new Runnable() { @Override public void run() {
                logger.info("<< Thread releaseAccess in", dbgTag1);
                releaseAccess(dbgTag1);
            }});
            break;

        case RX_FAIL_GO_TO_SEARCH:
            logger.info(">> Thread setDeviceState SEARCHING in", dbgTag1);
            handler.post(new Runnable() { @Override public void run() {
                logger.info("<< Thread setDeviceState SEARCHING in", dbgTag1);
                setDeviceState(DeviceState.SEARCHING, dbgTag1);
            }});
            break;

        // Both outcomes complete the same pending send; the id is taken and cleared under the
        // lock, so a release racing with this event cannot report it twice.
        case TRANSFER_TX_COMPLETED:
        case TRANSFER_TX_FAILED:
            final boolean success = event == EventCode.TRANSFER_TX_COMPLETED;
            logger.verbose(">> Thread notify callback in", dbgTag1);
            handler.post(new Runnable() { @Override public void run() {
                logger.verbose("<< Thread notify callback in", dbgTag1);
                final Object callbackId;
                synchronized (stateHolder) {
                    // An event with no pending id, such as one arriving after a release has
                    // already failed the send, is only logged.
                    if (stateHolder.pendingAckId == null) {
                        logger.error(dbgTag1, "no ackCmdId");
                        return;
                    }
                    callbackId = stateHolder.pendingAckId;
                    stateHolder.pendingAckId = null;
                }
                listener.onAckResult(callbackId, success);
            }});
            break;

        // These need no action here; the base class has already counted or logged them.
        case UNKNOWN:
        case TX:
        case RX_SEARCH_TIMEOUT:
        case TRANSFER_RX_FAILED:
        case TRANSFER_TX_START:
        case RX_FAIL:
        case CHANNEL_COLLISION:
            break;
        }
    }

    @Override protected void onDataMessage(DataMessage dataMessage) {
        // The tag is built now, while p() and the RSSI are read only when the runnable runs.
        final String dbgTag1 = "onAntReceiveDataMessage " + dataMessage.j();
        // schedule the callback on the handler
        handler.post(new Runnable() {
            @Override public void run() {
                byte[] data = dataMessage.p();
                // The state is set before onData, so a listener that calls getDeviceState from
                // onData sees TRACKING.
                setDeviceState(DeviceState.TRACKING, dbgTag1);
                listener.onData(data);
                Rssi rx = rssiOf(dataMessage);
                // RSSI is reported only for a DBM measurement, with b() passed as the dbm value.
                if (rx != null && rx.a() == Rssi.RssiMeasurementType.DBM) listener.onRssi(rx.b());
            }
        });
    }

    /**
     * Takes any pending ack under the lock, moves to CLOSED, then fails that ack with false. It
     * runs on every release; a repeated one finds no ack and an unchanged state.
     */
    @Override protected void onChannelReleased() {
        final Object callbackId;
        synchronized (stateHolder) {
            callbackId = stateHolder.pendingAckId;
            stateHolder.pendingAckId = null;
        }
        setDeviceState(DeviceState.CLOSED, "onReleaseAccess");
        if (callbackId != null) listener.onAckResult(callbackId, false);
    }
    /**
     * Runs only after requestAccess has acquired and opened the channel, so SEARCHING means the
     * channel is open but no data has arrived yet.
     */
    @Override protected void onChannelAcquired() { setDeviceState(DeviceState.SEARCHING, "onRequestAccess"); }

    public DeviceState getDeviceState() { synchronized (stateHolder) { return stateHolder.deviceState; }}

    /**
     * isSuccess is true only for SUCCESS.
     */
    public enum SendResult {
        SUCCESS, FAIL_NOT_CONNECTED, FAIL_BUSY, CANCELLED;
        public boolean isSuccess() { return this == SUCCESS; }
    }

    /**
     * Returns FAIL_BUSY while an earlier send still awaits its transfer event, without touching
     * the channel. The whole send runs under the stateHolder lock, so the id is stored before a
     * completion event's runnable can look for it. FAIL_NOT_CONNECTED releases the channel, which
     * moves the state to CLOSED while this lock is still held.
     */
    public SendResult sendAcknowledgedData(Object ackId, byte[] data) {
        synchronized (stateHolder) {
            if (stateHolder.pendingAckId != null) return SendResult.FAIL_BUSY;

            AntChannelProxy channel = getChannel();
            if (channel == null) { logger.error("sendAcknowledgedData", "no channel"); return SendResult.FAIL_NOT_CONNECTED; }

            SendResult r = channel.startSendAcknowledgedData(data);
            logger.verboseOrError(r.isSuccess(), "sendAcknowledgedData", r);
            switch (r) {
            case SUCCESS:
                stateHolder.pendingAckId = ackId;
                return SendResult.SUCCESS;

            case FAIL_NOT_CONNECTED: releaseAccess("sendAcknowledgedData"); return r;
            case FAIL_BUSY:
            case CANCELLED:
                return r;
            }
            TagLogger.logStatic(r);
            return r;
        }
    }

    /**
     * Any failure releases the channel; with no channel held the call only logs.
     */
    public void setBroadcastData(byte[] data) {
        AntChannelProxy channel = getChannel();
        if (channel == null) { logger.error("setBroadcastData", "no channel"); return; }
        final boolean ok = channel.setBroadcastData(data);
        logger.verboseOrError(ok, "setBroadcastData", Arrays.toString(data));
        if (!ok) releaseAccess("setBroadcastData");
    }

    /**
     * Starts CLOSED with no pending ack, matching a manager that has never acquired a channel.
     */
    private class DeviceStateHolder {
        DeviceState deviceState = DeviceState.CLOSED;
        Object pendingAckId = null;
    }
}
