/*
 * Runs Bluetooth low energy discovery for the sensor layer. Scan results, results from
 * TimexConnector and devices the OS already holds all pass through onDiscoveryResult into one
 * tracked set. Found, updated and lost devices are then reported to the stack listener. All
 * discovery data lives in DiscoveryState and is guarded by locking on that object; a non-null
 * helper there is what marks discovery as running. updateDiscovery starts or stops discovery, and
 * the adapter turning off stops it from the state listener.
 */
package app.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.ble.AdvertisementData;
import app.ble.BleOperation;
import app.ble.BluetoothAdapterApi;
import app.ble.BluetoothAdapterFactory;
import app.ble.BluetoothAdapterUtils;
import app.ble.BluetoothDeviceApi;
import app.ble.BluetoothStateListener;
import app.ble.ScanListener;
import app.connection.DeviceType;
import app.connection.HardwareState;
import app.connection.TransportType;
import app.device.FeatureSupport;
import app.ble.gatt.BtleDevice;
import analytics.Analytics;
import app.logging.Logger;
import app.logging.TagLogger;
import app.sensor.SensorConnection;
import app.threading.NamedHandler;
import app.threading.RunnablePoller;
import devices.DeviceBase;
import app.hardware.base.BluetoothStack;
import app.util.BtleConstants;
import sensor.ant.BtleConnectionParams;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import discovery.Discovery;
import discovery.DiscoveryCallback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BtleStack extends BluetoothStack {
    private static final TagLogger LOG = new TagLogger("BTLEStack");

    /**
     * Forwards each scan hit with the scanner's own device type and signal strength; name here is
     * filled from the mac argument.
     */
    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onResult(BluetoothDeviceApi device, DeviceType type, String mac, int rssi, AdvertisementData advertisementData) {
            onDiscoveryResult(device, type, mac, rssi, advertisementData);
        }
    };
    /**
     * Created with a period of 1000, this task drives the scan pause cycle, the purge of stale
     * entries and the check of OS-connected devices. It runs only between startDiscoveryInternal
     * and stopDiscovery.
     */
    private final RunnablePoller discoveryPoller = RunnablePoller.create(1000, "BTLEStack.Discovery", new Runnable() {
        @Override
        public void run() {
            synchronized (discoveryState) {
                // A poll that arrives after stopDiscovery has cleared the helper does nothing
                // here.
                if (discoveryState.helper == null) {
                    LOG.error("onDiscoveryPoll unexpected poll while NOT discovering");
                    return;
                }

                // The counter counts polls. At 18, execute pauses the scan. At 20, getStatus
                // starts it again and the counter is reset, so the 18 to 20 cycle repeats while
                // discovering.
                long counter = discoveryPoller.getCounter();

                // pause scanning at 18 and restart it at 20
                if ( counter == 18) {
                    LOG.info("onDiscoveryPoll discovery sleeping");
                    btleScanner.execute();
                } else if ( counter == 20) {
                    Discovery.ResultCode code = btleScanner.getStatus();
                    LOG.infoOrError(code.isOk(), "onDiscoveryPoll startDiscovery", code);
                    discoveryPoller.resetCounter();
                }

                // purge stale sensors
                for (Iterator<BtleConnectionParams> iterator = discoveryState.devices.iterator(); iterator.hasNext(); ) {
                    BtleConnectionParams sensor = iterator.next();
                    // Entries whose getLastSeen value reaches 20000 are dropped. Signal strength
                    // is set to 0 before the lost event, and removal goes through the iterator so
                    // the set is not changed under the loop.
                    if (sensor.getLastSeen() >= 20000) {
                        LOG.warn("onDiscoveryPoll discovered device lost", sensor);
                        sensor.updateRssi(0);
                        iterator.remove();
                        discoveryState.helper.deviceLost(sensor);
                    }
                }

                // look for sensors already connected in the OS
                if (FeatureSupport.isFeatureEnabled(24) || FeatureSupport.isFeatureEnabled(16)) {
                    // pollCounter starts at 15 and stopDiscovery sets it back to 15. After a
                    // start, the first poll raises it to 16, which passes the check at once; after
                    // that it is reset to 0, so the OS is checked again on every fifteenth poll.
                    discoveryState.pollCounter++;
                    if (discoveryState.pollCounter >= 15) {
                        discoveryState.pollCounter = 0;

                        BluetoothAdapterApi adapter = BluetoothAdapterFactory.getAdapter();
                        // Each connected device is filtered by onConnectedDevice.
                        // onDiscoveryResult then updates an entry that is already tracked instead
                        // of adding a duplicate.
                        for (BluetoothDeviceApi device : adapter.getConnectedDevices(context)) {
                            onConnectedDevice(device);
                        }
                    }
                }
            }
        }
    });
    private final DiscoveryState discoveryState = new DiscoveryState();
    private final BluetoothStateListener stateListener = new BluetoothStateListener() {
        @Override
        protected void onStateChanged(int to, int from) {
            LOG.info("onBtleStateChanged from", from, "to", to);

            // Discovery is stopped before connections are interrupted, so no new results arrive
            // while the adapter goes down. The listener hears about every state change, not only
            // this one.
            if (to == BluetoothAdapter.STATE_TURNING_OFF) {
                stopDiscovery();
                interruptAll("BTLEStack BluetoothAdapter.DISABLING");
            }

            // forward to listener of what to do next
            listener.onHardwareStateChanged(BtleStack.this, hardwareState());
        }
    };
    /**
     * Reports devices from the external service as DISPLAY devices while discovery runs.
     */
    private final TimexConnector timexConnector;
    /**
     * Created once in the constructor. Its execute call pauses or stops the scan, and its
     * getStatus call starts it and gives the result code.
     */
    private final BleOperation btleScanner;

    public BtleStack(Context context, BluetoothStack.StackListener listener) {
        super(context, listener);

        // listen to broadcasted intents from the OS
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The state listener starts with construction and runs until shutdown, independent of
        // discovery.
        stateListener.start(context);

        // setup to get timex results
        timexConnector = new TimexConnector() {
            @Override
            protected void onResult(String name, BluetoothDeviceApi device) {
                // No scan happened for these devices, so a fixed signal strength of -100 and no
                // advertising data are used.
                onDiscoveryResult(device, DeviceType.DISPLAY, name, -100, null);
            }
        };

        // create the btle scanner
        btleScanner = BluetoothAdapterFactory.getAdapter().createScanner(context, scanListener);
    }

    /**
     * Handle a sensor that was already in the OS
     */
    private void onConnectedDevice(BluetoothDeviceApi device) {
        // only ble devices
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
            // Only LE devices with a name that ProductType recognises and accepts as isElemnt, and
            // that has a sensor type, are reported. Anything else is silently ignored.
            return;
        }
        // only named devices
        String name = device.getName();
        if (name == null) {
            return;
        }
        // must be element
        ProductType productType = ProductType.fromName(device.getName());
        if (productType == null) {
            return;
        }
        if (!productType.isElemnt()) {
            return;
        }
        // must have a device type
        DeviceType deviceType = productType.getSensorType();
        if (deviceType == null) {
            return;
        }
        LOG.verbose("onConnectedDeviceResult", name, device, deviceType, productType);
        // A signal strength of 0 is passed because the device comes from the OS list, not from a
        // scan.
        onDiscoveryResult(device, deviceType, name, 0, null);
    }

    @NonNull
    private Discovery.ResultCode startDiscoveryInternal() {
        // verify state
        HardwareState hardwareState = hardwareState();
        LOG.infoOrError(hardwareState.isReady(), "startDiscovery", hardwareState);
        // The hardware state decides the result before anything is started. Only HARDWARE_READY
        // goes on to start scanning.
        switch (hardwareState) {
            case HARDWARE_NOT_SUPPORTED:
                return Discovery.ResultCode.HARDWARE_NOT_SUPPORTED;

            case HARDWARE_NOT_ENABLED:
                return Discovery.ResultCode.HARDWARE_NOT_ENABLED;

            case HARDWARE_READY:
                // only allow startDiscovery to succeed once - until stop
                synchronized (discoveryState) {
                    // A second start before stopDiscovery returns DISCOVERY_ALREADY_IN_PROGRESS
                    // and leaves the running discovery untouched.
                    if (discoveryState.helper != null) {
                        LOG.verbose("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
                        return Discovery.ResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
                    }
                }

                // start discovery and if that fails just return
                Discovery.ResultCode code = btleScanner.getStatus();
                // The scanner's getStatus result is treated as the start attempt. On failure, no
                // discovery state is set, so discovery stays stopped.
                if (code.isOk()) {
                    LOG.info("startDiscoveryInternal OK");

                    synchronized (discoveryState) {
                        // The tracked devices are cleared, but the reported set is kept, so
                        // analytics for a device are not sent again on a later start.
                        discoveryState.devices.clear();
                        discoveryState.helper = new DiscoveryHelper(listener);

                        // call onDeviceFound() for any existing connected sensors
                        for (SensorConnection sensor : getSensors()) {
                            if (sensor.isConnected()) {
                                ConnectionParams connected = sensor.getSensorInfo();
                                discoveryState.helper.deviceFound(connected);
                                // Sensors that are already connected are added to the tracked set
                                // too, so later scan hits for them become updates rather than new
                                // finds.
                                discoveryState.devices.add((BtleConnectionParams) connected);
                            }
                        }
                    }

                    // When feature 15 is enabled, the poller is never started. In that case there
                    // is no pause cycle, no stale purge and no OS device check.
                    if (!FeatureSupport.isFeatureEnabled(15)) {
                        discoveryPoller.start();
                    }

                    // The helper is set before the external service is started, so its results are
                    // not dropped by the helper check in onDiscoveryResult.
                    timexConnector.startDiscovery(context);

                    return code;
                }

                LOG.error("startDiscoveryInternal FAILED");
                return code;
        }

        // This is reached only if the switch has no case for the state; the method then reports
        // FAILED.
        Logger.logAssert("startDiscoveryInternal unexpected enum constant " + hardwareState);
        return Discovery.ResultCode.FAILED;
    }

    private void stopDiscovery() {
        // clear discovery state
        boolean wasStarted;
        // The helper is cleared under the lock first, so scan results or polls already in flight
        // see discovery as stopped and return.
        synchronized (discoveryState) {
            wasStarted = discoveryState.helper != null;
            discoveryState.helper = null;
            discoveryState.pollCounter = 15;
        }

        // log stop
        if (wasStarted) {
            LOG.info("stopDiscovery");
            // The scanner is stopped only when discovery was running. The poller and the external
            // service are stopped in every case, which makes repeated stops harmless.
            btleScanner.execute();
        } else {
            LOG.info("stopDiscovery already stopped");
        }

        // always stop
        discoveryPoller.stopPolling();
        timexConnector.stopDiscovery();
    }

    // region stack.BluetoothStack implementation

    @Override
    @NonNull
    protected TagLogger getLog() {
        return LOG;
    }

    @Override
    @WorkerThread
    public void addDiscoveredSensors(Set<ConnectionParams> devices) {
        // The tracked entries are copied into the caller's set under the lock. The caller's set is
        // never cleared here.
        synchronized (discoveryState) {
            devices.addAll(discoveryState.devices);
        }
    }

    @Override
    public HardwareState hardwareState() {
        // Both unsupported states map to HARDWARE_NOT_SUPPORTED, so callers cannot tell missing
        // Bluetooth from missing LE support.
        BtleAdapterState btleState = BluetoothAdapterUtils.getBtleState(context);
        switch (btleState) {
            case BTLE_NOT_ENABLED:
                return HardwareState.HARDWARE_NOT_ENABLED;

            case BTLE_ENABLED:
                return HardwareState.HARDWARE_READY;

            case BTLE_NOT_SUPPORTED:
            case BT_NOT_SUPPORTED:
                return HardwareState.HARDWARE_NOT_SUPPORTED;
        }

        Logger.logAssert("Unexpected enum constant " + btleState);
        return HardwareState.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public TransportType getType() {
        return TransportType.BTLE;
    }

    @Override
    public void updateDiscovery(@NonNull Set<TransportType> enabled, @NonNull Map<TransportType, Discovery.ResultCode> statusMap) {
        // A status entry is written only when BTLE is enabled. On the stop path, statusMap is left
        // without a BTLE entry.
        if (enabled.contains(TransportType.BTLE)) {
            statusMap.put(TransportType.BTLE, startDiscoveryInternal());
        } else {
            stopDiscovery();
        }
    }

    @Override
    public void shutdown() {
        LOG.info("shutdown");

        // The base shutdown runs first, then the state listener stops, so an adapter change can no
        // longer trigger a stop. Discovery is stopped last.
        super.shutdown();

        // stop listening
        stateListener.stop();

        // stop discovery
        stopDiscovery();
    }

    // endregion stack.BluetoothStack implementation

    /**
     * Interrupt all the btle sensor connections.
     */
    public void interruptAll(String msg) {
        LOG.info("interuptAll", msg);
        // Only connections whose device is a BtleDevice receive the message, through logMessage.
        for (SensorConnection connection : getSensors()) {
            DeviceBase device = connection.getDevice();
            if (device instanceof BtleDevice) {
                device.logMessage(msg);
            }
        }
    }

    /**
     * Handle a discovered device, tracking it and notifying the listener.
     */
    protected void onDiscoveryResult(BluetoothDeviceApi device, DeviceType type, String name, int rssi, AdvertisementData advertisementData) {
        // must be discovering
        synchronized (discoveryState) {
            // Results are accepted only while a helper exists. This covers late scanner callbacks
            // and external service replies after a stop.
            if (discoveryState.helper == null) {
                LOG.warn("onDiscoveryResult rcvd while not discovering");
                return;
            }

            // track updates to reduce analytics and maintain state
            BtleConnectionParams existing = null;
            for (BtleConnectionParams prev : discoveryState.devices) {
                BluetoothDeviceApi prevDevice = prev.getBluetoothDevice();
                String prevName = prevDevice.getName();
                String prevMac = prevDevice.getAddress();

                String nextName = device.getName();
                String nextMac = device.getAddress();

                // A match needs the same MAC address ignoring case and the same name; two null
                // names count as equal. A device that changes its advertised name is tracked as a
                // new entry.
                if (Objects.equals(nextMac.toLowerCase(BtleConstants.LOCALE), prevMac.toLowerCase(BtleConstants.LOCALE)) &&
                        Objects.equals(nextName, prevName)) {
                    existing = prev;
                    break;
                }
            }
            if (existing != null) {
                LOG.verbose("onDiscoveryResult device already found", existing);

                existing.updateRssi(rssi);
                // Advertising data is replaced only when new data came with the result, so OS and
                // external-service results keep the last scanned data.
                if (advertisementData != null) {
                    existing.setAdvertisingData(advertisementData);
                }

                discoveryState.helper.deviceUpdated(existing);
            } else {
                // create new connection params for the device
                BtleConnectionParams connection = new BtleConnectionParams(name, device, type);

                connection.updateRssi(rssi);

                LOG.info("onDiscoveryResult new device found", connection);
                discoveryState.devices.add(connection);
                discoveryState.helper.deviceFound(connection);

                // report/track new analytics events
                if (!discoveryState.reported.contains(connection)) {
                    ProductType productType = connection.getPreferredType();
                    Analytics.sendDiscoveredDevice(context, productType);
                    discoveryState.reported.add(connection);
                }
            }
        }
    }

    // track current state when discovering
    private static class DiscoveryState {
        /**
         * The helper is non-null exactly while discovery runs. Every read and write of these
         * fields happens inside synchronized blocks on this object.
         */
        DiscoveryHelper helper;
        final Set<BtleConnectionParams> devices = new HashSet<>();
        final Set<BtleConnectionParams> reported = new HashSet<>();
        int pollCounter = 15;
    }

    // forwards discovery events to the callback through a handler
    private static class DiscoveryHelper {
        private final BluetoothStack.StackListener callback;
        private final NamedHandler handler;

        public DiscoveryHelper(BluetoothStack.StackListener callback) {
            this.callback = callback;
            // Callbacks run on the main looper in posting order, outside the discovery lock.
            handler = NamedHandler.createOnMainLooper("DiscoveryHelper");
        }

        public void deviceFound(@NonNull final ConnectionParams device) {
            // This fails fast on null even though the parameter is marked NonNull, because the
            // annotation is not checked at runtime.
            if (device == null) throw new IllegalArgumentException();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDiscovered(device);
                }
            });
        }

        public void deviceLost(final ConnectionParams info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLost(info);
                }
            });
        }

        public void deviceUpdated(final BtleConnectionParams info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The signal strength is read when the runnable runs, not when it is posted,
                    // so it may already include a later update.
                    callback.onRssiChanged(info, info.getRssi());
                }
            });
        }
    }
}
