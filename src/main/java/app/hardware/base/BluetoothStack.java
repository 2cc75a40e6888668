package app.hardware.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import app.connection.HardwareState;
import app.connection.TransportType;
import app.logging.TagLogger;
import app.sensor.SensorConnection;
import app.sensor.SensorConnectionSet;
import discovery.Discovery;
import sensor.ant.ConnectionParams;

/**
 * Base of the transport stacks: reports its hardware state, discovers sensors for its transport
 * and holds the sensor connections made over it.
 */
public abstract class BluetoothStack {

    /**
     * The owner of a stack, told of discovered sensors and hardware state changes, and host of its
     * connections.
     */
    public interface StackListener extends SensorConnectionSet.DeviceHost {

        void onDiscovered(@NonNull ConnectionParams params);

        void onLost(@NonNull ConnectionParams params);

        void onRssiChanged(@NonNull ConnectionParams params, int rssi);

        void onHardwareStateChanged(@NonNull BluetoothStack stack, @NonNull HardwareState state);
    }

    @NonNull protected final Context context;

    @NonNull protected final StackListener listener;

    @NonNull private final SensorConnectionSet connections;

    protected BluetoothStack(@NonNull Context context, @NonNull StackListener listener) {
        this.context = context;
        this.listener = listener;
        // getClass() gives the concrete subclass even inside this constructor, so each stack's
        // connection set is tagged with its own name. The listener also serves as the set's
        // DeviceHost.
        this.connections = new SensorConnectionSet(context, getClass().getSimpleName(), listener);
    }

    @NonNull
    protected abstract TagLogger getLog();

    @NonNull
    public abstract HardwareState hardwareState();

    @NonNull
    public abstract TransportType getType();

    public abstract void addDiscoveredSensors(@NonNull Set<ConnectionParams> discoveredSensors);

    /**
     * Starts discovery when the set holds this stack's transport, else stops it; a start puts its
     * result into the map.
     */
    public abstract void updateDiscovery(@NonNull Set<TransportType> discoveringForTransportTypes,
                                         @NonNull Map<TransportType, Discovery.ResultCode> transportTypeStartResultMap);

    @NonNull
    public Context getContext() {
        return context;
    }

    @Nullable
    public SensorConnection createConnection(@NonNull ConnectionParams cp, @Nullable CruxTrackCfg cruxTrackCfg,
                                             @Nullable SensorConnection.ConnectionListener listener, int sensorCfgst) {
        // requestConnection takes sensorCfgst before the listener, the reverse of this method's
        // order. The result may be null.
        return connections.requestConnection(cp, cruxTrackCfg, sensorCfgst, listener);
    }

    @Nullable
    public SensorConnection findConnection(@NonNull ConnectionParams cp) {
        // May return null; check before use.
        return connections.findConnection(cp);
    }

    @NonNull
    protected Collection<SensorConnection> getSensors() {
        return connections.getConnections();
    }

    public void shutdown() {
        // The type is logged before disconnecting, so the entry is written even if a disconnect
        // throws.
        getLog().info("shutdown", getType());
        // Only the connections are closed. Discovery is not stopped here and must be turned off
        // through updateDiscovery.
        connections.disconnectAll();
    }
}
