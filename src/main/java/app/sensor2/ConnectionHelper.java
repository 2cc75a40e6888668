/*
 * Tracks the host connection's lifecycle state and its total connected time, and passes state
 * changes and signal-strength readings to registered listeners. Each on* callback calls the
 * superclass first and then setState. Under the lock on connectionRecord, setState banks the
 * current connected stretch into accumulatedMs, switches state and restarts the state clock.
 * getConnectedDuration adds the live stretch only while CONNECTED, so the total grows during a
 * connection and holds still otherwise. State changes are posted to the inherited handler, while
 * RSSI readings reach listeners on the caller's thread.
 */
package app.sensor2;

import app.feature.ConnectionListener;
import app.feature.ConnectionState;
import app.feature.Telemetry;
import app.logging.Logger;
import com.ralrevio.connector.packets.Packet;
import units.TimePeriod;

import java.util.concurrent.CopyOnWriteArraySet;

public class ConnectionHelper extends CharacteristicHelper {

    /**
     * A copy-on-write set lets posted runnables iterate while other threads clear it, and it
     * ignores duplicate entries.
     */
    private final CopyOnWriteArraySet<ConnectionListener> listeners = new CopyOnWriteArraySet<>();

    private final ConnectionRecord connectionRecord = new ConnectionRecord();

    public interface ConnectionHelperConfig extends HostDevice {

    }

    public ConnectionHelper(ConnectionHelperConfig config) {
        super(config);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        // No packets this helper is interested in
    }

    /**
     * Posting is skipped when the set is empty. Otherwise callbacks run on the handler's thread
     * over the set's contents at the time the runnable executes, not at the time it is posted.
     */
    private void notifyStateChanged(final ConnectionState newState, final ConnectionState oldState) {
        Logger.logVerbose("Conn_Helper","notifyStateChanged",newState,oldState);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener listener : listeners) {
                    listener.onStateChanged(newState, oldState);
                }
            }
        });
    }

    private void setState(ConnectionState newState) {
        synchronized (connectionRecord) {
            // A repeated transition to the same state returns here, so the clock is not restarted
            // and no duplicate notification is posted.
            if (newState == connectionRecord.state) {
                return;
            }
            // This must run before the state changes so getConnectedDuration still sees the old
            // state and start time. For example, 4000 ms banked plus 1500 ms into a CONNECTED
            // stretch becomes 5500 ms before leaving it.
            connectionRecord.accumulatedMs = getConnectedDuration();
            final ConnectionState oldState = connectionRecord.state;
            connectionRecord.state = newState;
            connectionRecord.stateStartMs = TimePeriod.nowMillis();
            // Only a runnable is queued here, so listener code is not executed inside this
            // synchronized block by this call.
            notifyStateChanged(newState, oldState);
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        setState(ConnectionState.CONNECTED);
    }

    @Override
    public void onConnecting() {
        super.onConnecting();
        setState(ConnectionState.CONNECTING);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onDisconnecting() {
        super.onDisconnecting();
        setState(ConnectionState.DISCONNECTING);
    }

    /**
     * The total is the banked time, plus the time since stateStartMs only when the current state
     * is CONNECTED.
     */
    public long getConnectedDuration() {
        synchronized (connectionRecord) {
            long duration = connectionRecord.accumulatedMs;
            if (connectionRecord.state == ConnectionState.CONNECTED) {
                duration += TimePeriod.elapsedSince(connectionRecord.stateStartMs);
            }
            return duration;
        }
    }

    public void onRssi(int rssi) {
        Logger.logDebug("Conn_Helper","onRssi",rssi);
        synchronized (connectionRecord) {
            connectionRecord.rssi = rssi;
            // Unlike state changes, each listener's onRetry is called directly on this thread
            // while the lock on connectionRecord is held.
            for(ConnectionListener listener : listeners) {
                listener.onRetry(rssi);
            }
        }
    }

    public void requestConnection() {
        registerCapability(Telemetry.DataType.Connection);
    }

    /**
     * The record starts in CONNECTING with zero banked time and its clock set at construction, so
     * the first switch to CONNECTED banks nothing.
     */
    private static class ConnectionRecord {

        ConnectionState state = ConnectionState.CONNECTING;

        long stateStartMs = TimePeriod.nowMillis();

        long accumulatedMs;

        int rssi = 0;
    }
}
