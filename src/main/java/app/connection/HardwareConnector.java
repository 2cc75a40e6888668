/*
 * Owns one stack per transport type, built in the constructor after the two command queues start,
 * and answers sensor and state queries by looking up the stack for a type. Discovery is kept per
 * callback as a set of transports. Each start or stop recomputes their union and hands it to every
 * stack, and each stack fills in a result code per transport. Stack events go to the callbacks
 * whose sets include the sensor's transport, and these and state changes are posted to the main
 * looper. shutdown stops discovery, the stacks and both queues.
 */
package app.connection;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ant.AntStack;
import ant.sensors.CmdQueueFacade;
import app.ble.gatt.BleCommandQueue;
import app.btle.BtleStack;
import app.hardware.base.BluetoothStack;
import app.hardware.stack.GpsStack;
import app.hardware.stack.InternalStack;
import app.hardware.stack.SimStack;
import app.logging.TagLogger;
import app.sensor.SensorConnection;
import app.threading.NamedHandler;
import discovery.Discovery;
import discovery.DiscoveryCallback;
import sensor.ant.ConnectionParams;

/**
 * Starts the transport stacks, runs discovery for its callbacks over them and hands out sensor
 * connections; hardware state changes go to its listener.
 */
public class HardwareConnector {

    /**
     * Told of hardware state changes per transport and of sensors that need a firmware update.
     */
    public interface Listener {

        void onHardwareConnectorStateChanged(@NonNull TransportType transportType, @NonNull HardwareState state);

        void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, String currentFwVersion, String url);
    }

    @NonNull private static final TagLogger log = new TagLogger("HardwareConnector");

    @NonNull private final Context context;

    @NonNull private final Listener listener;

    /**
     * Discovery callbacks and the listener's state changes run on the main looper through this
     * handler, whatever thread a stack reports from.
     */
    @NonNull private final NamedHandler handler = NamedHandler.createOnMainLooper("HardwareConnector");

    /**
     * The three ANT transport types map to one shared AntStack instance.
     */
    @NonNull private final Map<TransportType, BluetoothStack> stacks = new EnumMap<>(TransportType.class);

    /**
     * Holds each callback's own transport set; the union of all sets is what the stacks are told
     * to discover.
     */
    @NonNull private final Map<DiscoveryCallback, Set<TransportType>> discoveries = new HashMap<>();

    /**
     * Set at the end of the constructor and cleared by shutdown; nothing in the class sets it
     * again.
     */
    private boolean started;

    /**
     * Reads give Float.MAX_VALUE for numbers, null for strings and 0 for pointers; writes are
     * ignored, and pointer writes report false.
     */
    @NonNull private final CruxTrackCfg defaultTrackCfg = new CruxTrackCfg() {
        @Override
        public float onGetValueNum(int group, int id) {
            return Float.MAX_VALUE;
        }

        @Override
        protected String onGetValueStr(int group, int id) {
            return null;
        }

        @Override
        protected long onGetValuePtr(int group, int id) {
            return 0L;
        }

        @Override
        protected void onSetValueNum(int group, int id, float value) {
        }

        @Override
        protected void onSetValueStr(int group, int id, String value) {
        }

        @Override
        protected boolean onSetValuePtr(int group, int id, long cObj) {
            return false;
        }
    };

    public HardwareConnector(@NonNull Context context, @NonNull Listener listener) {
        this.context = context;
        this.listener = listener;
        // The command queues start before any stack is built, and they stop in shutdown after the
        // stacks have shut down.
        BleCommandQueue.start();
        CmdQueueFacade.start();
        // One instance serves ANT, ANT_SHIMANO and ANT_PIONEER, so it receives requests for all
        // three types.
        BluetoothStack ant = new AntStack(context, stackListener);
        stacks.put(TransportType.BTLE, new BtleStack(context, stackListener));
        stacks.put(TransportType.ANT, ant);
        stacks.put(TransportType.ANT_SHIMANO, ant);
        stacks.put(TransportType.ANT_PIONEER, ant);
        stacks.put(TransportType.GPS, new GpsStack(context, stackListener));
        stacks.put(TransportType.SIM, new SimStack(context, stackListener));
        stacks.put(TransportType.INTERNAL, new InternalStack(context, stackListener));
        started = true;
        log.info("started");
    }

    @NonNull
    private Collection<BluetoothStack> getStacks() {
        // The ANT stack appears under three keys; the set keeps one reference, so loops over the
        // stacks call it once.
        return new HashSet<>(stacks.values());
    }

    @NonNull
    public synchronized Set<ConnectionParams> getDiscoveredSensors() {
        Set<ConnectionParams> result = new HashSet<>();
        for (BluetoothStack stack : getStacks()) {
            // Each stack adds its own sensors; params that are equal by equals collapse into one
            // entry.
            stack.addDiscoveredSensors(result);
        }
        return result;
    }

    @NonNull
    public HardwareState getHardwareConnectorState(@NonNull TransportType transportType) {
        BluetoothStack stack = stacks.get(transportType);
        // A type without a stack reports HARDWARE_NOT_SUPPORTED.
        return stack != null ? stack.hardwareState() : HardwareState.HARDWARE_NOT_SUPPORTED;
    }

    @Nullable
    public SensorConnection getSensorConnection(@NonNull ConnectionParams params) {
        BluetoothStack stack = stacks.get(params.getNetworkType());
        return stack != null ? stack.findConnection(params) : null;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * The version of the application that carries this connector.
     */
    @Nullable
    public String getVersion() {
        try {
            // Null when the package manager cannot find this app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Nullable
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams params, @Nullable CruxTrackCfg cruxTrackCfg,
                                                    int trackId, @Nullable SensorConnection.ConnectionListener connectionListener) {
        BluetoothStack stack = stacks.get(params.getNetworkType());
        // Returns null, after logging, when the sensor's network type has no stack.
        if (stack == null) {
            log.error("requestSensorConnection no stack for", params);
            return null;
        }
        return stack.createConnection(params, cruxTrackCfg, connectionListener, trackId);
    }

    /**
     * Opens the sensor with a track config that leaves every value unset.
     */
    @Nullable
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams params,
                                                    @Nullable SensorConnection.ConnectionListener connectionListener) {
        // Uses track id 0.
        return requestSensorConnection(params, defaultTrackCfg, 0, connectionListener);
    }

    /**
     * Adds the callback's transports to those being discovered; the result holds each stack's
     * start result.
     */
    @NonNull
    public synchronized Discovery startDiscovery(@NonNull DiscoveryCallback callback, TransportType... transportTypes) {
        // Repeated types collapse; with no types, the callback is still registered, with an empty
        // set.
        Set<TransportType> types = new HashSet<>();
        for (TransportType type : transportTypes) {
            types.add(type);
        }
        log.info("startDiscovery", types);
        // put replaces any set this callback had before, so a second call for the same callback
        // sets its transports rather than adding to them.
        discoveries.put(callback, types);
        return new Discovery(updateDiscovery());
    }

    public synchronized void stopDiscovery(@NonNull DiscoveryCallback callback) {
        // An unknown callback changes nothing, and no stack is told.
        if (discoveries.remove(callback) != null) {
            log.info("stopDiscovery");
            updateDiscovery();
        }
    }

    public synchronized boolean isDiscovering(@NonNull TransportType transportType) {
        for (Set<TransportType> types : discoveries.values()) {
            if (types.contains(transportType)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private Map<TransportType, Discovery.ResultCode> updateDiscovery() {
        // Example: callback A holds {BTLE} and B holds {ANT, BTLE}, so the union is {ANT, BTLE}.
        // When A stops, BTLE stays in the union because B still holds it, and BTLE discovery goes
        // on.
        Set<TransportType> discovering = new HashSet<>();
        for (Set<TransportType> types : discoveries.values()) {
            discovering.addAll(types);
        }
        Map<TransportType, Discovery.ResultCode> results = new HashMap<>();
        for (BluetoothStack stack : getStacks()) {
            // Every stack gets the whole union and picks out its own types; the shared ANT stack
            // is called once for all three.
            stack.updateDiscovery(discovering, results);
        }
        return results;
    }

    public synchronized void shutdown() {
        log.info("shutdown");
        // Clearing first makes the update hand an empty union to every stack, which stops all
        // discovery before the stacks shut down.
        discoveries.clear();
        updateDiscovery();
        for (BluetoothStack stack : getStacks()) {
            stack.shutdown();
        }
        BleCommandQueue.stop();
        CmdQueueFacade.stop();
        started = false;
    }

    @NonNull
    private synchronized Set<DiscoveryCallback> callbacksFor(@NonNull TransportType transportType) {
        Set<DiscoveryCallback> result = new HashSet<>();
        for (Map.Entry<DiscoveryCallback, Set<TransportType>> entry : discoveries.entrySet()) {
            if (entry.getValue().contains(transportType)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    @NonNull private final BluetoothStack.StackListener stackListener = new BluetoothStack.StackListener() {

        @Override
        public void onDiscovered(@NonNull final ConnectionParams params) {
            // Each callback gets its own post; a callback stopped between the post and the run
            // still receives this event.
            for (final DiscoveryCallback callback : callbacksFor(params.getNetworkType())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeviceFound(params, params.getRssi());
                    }
                });
            }
        }

        @Override
        public void onLost(@NonNull final ConnectionParams params) {
            for (final DiscoveryCallback callback : callbacksFor(params.getNetworkType())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeviceLost(params);
                    }
                });
            }
        }

        @Override
        public void onRssiChanged(@NonNull final ConnectionParams params, int rssi) {
            // The params object is updated before posting, so callbacks read the new value from
            // it.
            params.updateRssi(rssi);
            for (final DiscoveryCallback callback : callbacksFor(params.getNetworkType())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeviceUpdated(params);
                    }
                });
            }
        }

        @Override
        public void onHardwareStateChanged(@NonNull final BluetoothStack stack, @NonNull final HardwareState state) {
            log.info("onHardwareStateChanged", stack.getType(), state);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHardwareConnectorStateChanged(stack.getType(), state);
                }
            });
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection dc, String currentFwVersion, String url) {
            // Unlike the other events, this is not posted: the listener runs on the calling
            // thread.
            listener.onFirmwareUpdateRequired(dc, currentFwVersion, url);
        }

        @Override
        public void onDataEvent(DiscoveryCallback event) {
            // Removes this callback's discovery, as stopDiscovery does.
            stopDiscovery(event);
        }

        @Override
        public Discovery requestData(DiscoveryCallback callback, TransportType... types) {
            return startDiscovery(callback, types);
        }

        @Override
        public boolean supportsSensor(TransportType type) {
            // Supported means the stack's hardware state is ready now, as read through
            // getHardwareConnectorState.
            return getHardwareConnectorState(type).isReady();
        }

        // Has no @Override and answers with the connector's own discovery state.
        public boolean isDiscovering(TransportType type) {
            return HardwareConnector.this.isDiscovering(type);
        }
    };
}
