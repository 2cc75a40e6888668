/*
 * Stands in for a transport with no supported hardware: it reports whatever type it was built
 * with, always reports HARDWARE_NOT_SUPPORTED, ignores discovery and offers no connections.
 */
package app.hardware.stack;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Map;
import java.util.Set;

import app.connection.HardwareState;
import app.connection.TransportType;
import discovery.Discovery;
import app.hardware.base.BluetoothStack;
import app.logging.TagLogger;
import app.sensor.SensorConnection;
import sensor.ant.ConnectionParams;

/**
 * Placeholder stack for a transport type that has no supported hardware.
 */
public class StubStack extends BluetoothStack {

    @NonNull private static final TagLogger log = new TagLogger("StubStack");

    /**
     * Set once by the constructor and returned by getType, so this one class can cover any
     * transport.
     */
    private final TransportType type;

    public StubStack(@NonNull Context context, TransportType type, @NonNull StackListener listener) {
        super(context, listener);
        this.type = type;
    }

    @NonNull
    @Override
    protected TagLogger getLog() {
        return log;
    }

    @NonNull
    @Override
    public HardwareState hardwareState() {
        // Constant, whatever type this stub was created for.
        return HardwareState.HARDWARE_NOT_SUPPORTED;
    }

    @NonNull
    @Override
    public TransportType getType() {
        return type;
    }

    @Override
    public void addDiscoveredSensors(@NonNull Set<ConnectionParams> discoveredSensors) {
    }

    /**
     * Writes no entry into the result map, so callers see no start result for this type.
     */
    @Override
    public void updateDiscovery(@NonNull Set<TransportType> discoveringForTransportTypes, @NonNull Map<TransportType, Discovery.ResultCode> transportTypeStartResultMap) {
    }

    @Nullable
    @Override
    public SensorConnection createConnection(@NonNull ConnectionParams cp, @NonNull CruxTrackCfg cruxTrackCfg, @NonNull SensorConnection.ConnectionListener listener, int sensorCfgst) {
        // Null for every request, so no sensor connection can be created over this transport.
        return null;
    }

}
