/*
 * Wraps one BLE peripheral's GATT connection and the services found on it. connect() marks the
 * device as connecting and queues a ConnectTask; from then on the platform drives the state
 * through gattCallback, and resetState() tears everything down once the link reports disconnected.
 * Each request to the peripheral (RSSI read, service discovery, characteristic read, enabling
 * notifications) goes through operationQueue as a runnable tagged with a GattOperation key. That
 * key is released either by the request's own failure path or by the matching callback. Discovered
 * platform services are wrapped in GattService subclasses chosen by UUID and kept in services,
 * where the callbacks and the reading accessors look them up by UUID string.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BleDevice {
    /**
     * Assigned by ConnectGattTask from connectGatt and set back to null by resetState; every
     * queued runnable checks it for null before using it.
     */
    volatile BluetoothGatt gatt;
    final String identifier;
    /**
     * Null until the first successful RSSI read, and null again after resetState.
     */
    private Integer rssi;
    private String deviceName;
    /**
     * Written both by connect() and by the GATT callback and read by isConnected()/isConnecting(),
     * hence volatile.
     */
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Keys that tag each queued GATT request, so the callback that ends it can release the same
     * key.
     */
    private enum GattOperation {None, ReadRemoteRssi, DiscoverServices, ReadCharacteristic, ReadDescriptor, WriteDescriptor}
    /**
     * Keys are UUID.toString() strings, so any lookup must use that same lowercase form.
     */
    private final OrderedCache<String, GattService> services = new OrderedCache<>();
    private final TaskQueue<GattOperation> operationQueue = new TaskQueue<>();

    /**
     * Handed to connectGatt by ConnectGattTask, so every platform event for this connection
     * arrives here.
     */
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications are not tied to a queued request, so nothing is released here; the
            // value is only routed to the wrapper registered for its service UUID, and dropped if
            // none is.
            GattService service = getService(characteristic.getService().getUuid().toString());
            if (service != null) {
                service.handleCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Released before the status check, so a failed read frees the queue just as a
            // successful one does.
            operationQueue.release(GattOperation.ReadCharacteristic);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GattService service = getService(characteristic.getService().getUuid().toString());
                if (service != null) {
                    service.handleCharacteristic(characteristic);
                }
            } else {
                AppLog.logFormatted("BluetoothGattCallback onCharacteristicRead", "%s, %s", BleDevice.this.describeCharacteristic(characteristic), gattStatusToString(status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            operationQueue.release(GattOperation.WriteDescriptor);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AppLog.logFormatted("BluetoothGattCallback onCharacteristicWrite", "%s, %s", describeCharacteristic(characteristic), gattStatusToString(status));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            AppLog.logFormatted("BluetoothGattCallback onConnectionStateChange", "%s, %s, %s", getLogName(), gattStatusToString(status), connectionStateToString(newState));
            // Stored before the switch, so isConnected() already reflects the new state when the
            // notification below fires.
            connectionState = newState;
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Drops the connect action that ConnectTask posted under this same identifier.
                    BluetoothManager2.removeAction(identifier);
                    // A connected report with a non-success status leaves the link up but starts
                    // neither the RSSI read nor service discovery.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onConnected();
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Closes the GATT handle and clears name, RSSI, service wrappers and pending
                    // requests, so a later connect() starts from nothing.
                    resetState();
                    break;
            }
            // Fired for every reported state, including connecting and disconnecting, not only for
            // connect and disconnect.
            NotificationCenter.fire("DeviceConnectionStateChangedNotification");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            operationQueue.release(GattOperation.ReadDescriptor);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AppLog.logFormatted("BluetoothGattCallback onDescriptorRead", "%s, %s", describeDescriptor(descriptor), gattStatusToString(status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            operationQueue.release(GattOperation.WriteDescriptor);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AppLog.logFormatted("BluetoothGattCallback onDescriptorWrite", "%s, %s", describeDescriptor(descriptor), gattStatusToString(status));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            operationQueue.release(GattOperation.ReadRemoteRssi);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Stored as the boxed Integer that getRssi() converts; a failed read keeps the
                // previous value.
                BleDevice.this.rssi = rssi;
            } else {
                AppLog.logFormatted("BluetoothGattCallback onReadRemoteRssi", "%s, %s", BleDevice.this.getLogName(), gattStatusToString(status));
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            operationQueue.release(GattOperation.DiscoverServices);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful discovery syncs the wrappers; on failure the existing ones
                // stay as they were.
                syncServices();
            } else {
                AppLog.logFormatted("BluetoothGattCallback onServicesDiscovered", "%s, %s", getLogName(), gattStatusToString(status));
            }
        }
    };

    BleDevice(String identifier) {
        this.identifier = identifier;
    }

    static String typeToString(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "dual";
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "classic";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "le";
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                return "unknown";
            default:
                // Unlisted types fall back to their decimal value, for example 7 gives "7".
                return AppUtils.format("%d", type);
        }
    }

    /**
     * Maps a GATT status code to the label used in log lines; codes without a named platform
     * constant are matched by their literal value.
     */
    private static String gattStatusToString(int gattStatus) {
        switch (gattStatus) {
            case BluetoothGatt.GATT_SUCCESS:
                return "success";
            case BluetoothGatt.GATT_FAILURE:
                return "failure";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "readNotPermitted";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "writeNotPermitted";
            case 4:
                return "invalidPDU";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "insufficientAuthentication";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "requestNotSupported";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "insufficientEncryption";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "invalidOffset";
            case 8:
                return "insufficientAuthorization";
            case 9:
                return "prepareQFull";
            case 10:
                return "notFound";
            case 11:
                return "notLong";
            case 12:
                return "insufficientKeySize";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "invalidAttributeLength";
            case 14:
                return "errUnlikely";
            case 16:
                return "unsupportedGRPType";
            case 17:
                return "insufficientResource";
            case 128:
                return "noResources";
            case 129:
                return "internalError";
            case 130:
                return "wrongState";
            case 131:
                return "dbFull";
            case 132:
                return "busy";
            case 133:
                return "error";
            case 134:
                return "cmdStarted";
            case 135:
                return "illegalParameter";
            case 136:
                return "pending";
            case 137:
                return "authorizationFailed";
            case 138:
                return "more";
            case 139:
                return "invalidConfiguration";
            case 140:
                return "serviceStarted";
            case 141:
                return "encryptedNoMTIM";
            case 142:
                return "notEncrypted";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "connectionCongested";
            default:
                // Any other code is printed in decimal and hex, for example 200 gives "200(0xc8)".
                return AppUtils.format("%d(0x%x)", gattStatus, gattStatus);
        }
    }

    private static String connectionStateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "connected";
            case BluetoothProfile.STATE_CONNECTING:
                return "connecting";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "disconnected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "disconnecting";
            default:
                return AppUtils.format("%d", state);
        }
    }

    /**
     * Brings services in line with gatt.getServices(): it first wraps newly found services and
     * then removes wrappers whose UUID is no longer reported. Nothing happens once gatt has been
     * cleared.
     */
    private void syncServices() {
        if (gatt != null) {
            // While BluetoothManager2 reports discovering, uuids is null and every service is
            // wrapped; otherwise only UUIDs listed by BluetoothUuids are kept.
            List<String> uuids = BluetoothManager2.isDiscovering() ? null : BluetoothUuids.getAllServiceUuids();
            for (BluetoothGattService service : gatt.getServices()) {
                String serviceUuid = service.getUuid().toString();
                if (uuids == null || uuids.contains(serviceUuid)) {
                    // Existing wrappers are kept, so a repeated discovery does not recreate them
                    // or lose their state.
                    if (getService(serviceUuid) == null) {
                        addService(service);
                    }
                }
            }
            // This pass checks every wrapper, whether or not the first pass added it.
            for (GattService service : services.values()) {
                String serviceUuid = service.getUuid();
                boolean ok = false;
                for (BluetoothGattService gattService : gatt.getServices()) {
                    if (gattService.getUuid().toString().equals(serviceUuid)) {
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    removeService(service);
                }
            }
        }
    }

    /**
     * Picks the wrapper class by exact UUID string match; a UUID that matches none of the known
     * services still gets a plain GattService.
     */
    private void addService(BluetoothGattService source) {
        String uuid = source.getUuid().toString();
        GattService service;
        if (uuid.equals(BluetoothUuids.deviceInformationService)) {
            service = new DeviceInfoService2(source, this);
        } else if (uuid.equals(BluetoothUuids.batteryService)) {
            service = new BatteryService(source, this);
        } else if (uuid.equals(BluetoothUuids.heartRateService)) {
            service = new MeasurementService(source, this);
        } else if (uuid.equals(BluetoothUuids.cyclingSpeedAndCadenceService)) {
            service = new CyclingSpeedAndCadenceService(source, this);
        } else if (uuid.equals(BluetoothUuids.cyclingPowerService)) {
            service = new CyclingPowerService(source, this);
        } else {
            service = new GattService(source, this);
        }
        // Registered before discoverCharacteristics() runs, so any results that the callbacks
        // route through getService() can already find this wrapper.
        services.put(uuid, service);
        AppLog.logFormatted("BTDevice addService", "%s", describeGattService(source));
        service.discoverCharacteristics();
    }

    /**
     * Called from the disconnected callback; it returns the object to the state a new BleDevice
     * has, apart from the identifier.
     */
    @SuppressLint("MissingPermission")
    private void resetState() {
        if (gatt != null) {
            // close() frees the platform client; after this the handle cannot be reused, so a
            // reconnect needs a fresh connectGatt.
            gatt.close();
            gatt = null;
        }
        deviceName = null;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        rssi = null;
        services.clear();
        // Pending requests are dropped because their runnables would only find gatt null.
        operationQueue.clear();
    }

    /**
     * Returns null for a UUID that was never wrapped, was filtered out by syncServices, or was
     * cleared by a disconnect.
     */
    GattService getService(String serviceUuid) {
        return services.get(serviceUuid);
    }

    /**
     * Searches the platform's service list, not the wrapper map, so it also finds services that
     * syncServices filtered out. It returns null when there is no connection, no services or no
     * match; serviceUuid must not be null.
     */
    BluetoothGattService findGattService(String serviceUuid) {
        List<BluetoothGattService> services = getServices();
        if (AppUtils.isNotEmpty(services)) {
            for (BluetoothGattService gattService : services) {
                if (serviceUuid.equals(gattService.getUuid().toString())) {
                    return gattService;
                }
            }
        }
        return null;
    }

    /**
     * Null, not an empty list, when there is no GATT handle.
     */
    List<BluetoothGattService> getServices() {
        return gatt != null ? gatt.getServices() : null;
    }

    /**
     * Null unless the heart-rate UUID is wrapped by a MeasurementService.
     */
    Sample2 getDataService() {
        GattService gattService = getService(BluetoothUuids.heartRateService);
        if (gattService instanceof MeasurementService) {
            return ((MeasurementService) gattService).getReading();
        }
        return null;
    }

    String getIdentifier() {
        return identifier;
    }

    /**
     * With identifier "dev1" and name "Meter" this gives "dev1 (Meter)"; with no name or an empty
     * name it gives just "dev1".
     */
    String getFullName() {
        return AppUtils.isNotEmpty(deviceName) ? AppUtils.format("%s (%s)", identifier, deviceName) : identifier;
    }

    boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Also true once connected, so callers can use it to avoid starting a second connect.
     */
    boolean isConnecting() {
        return connectionState == BluetoothProfile.STATE_CONNECTED || connectionState == BluetoothProfile.STATE_CONNECTING;
    }

    String getLogName() {
        return getFullName();
    }

    String describeService(GattService service) {
        return describeGattService(service.getService());
    }

    String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return AppUtils.format("%s, %s", describeGattService(characteristic.getService()), BluetoothUuids.getUuidLabel(characteristic.getUuid().toString()));
    }

    String describeDescriptor(BluetoothGattDescriptor descriptor) {
        return AppUtils.format("%s, %s", describeCharacteristic(descriptor.getCharacteristic()), BluetoothUuids.getUuidLabel(descriptor.getUuid().toString()));
    }

    String describeGattService(BluetoothGattService service) {
        return AppUtils.format("%s, %s", getLogName(), BluetoothUuids.getUuidLabel(service.getUuid().toString()));
    }

    String getDeviceName() {
        return deviceName;
    }

    /**
     * Queues a read of one characteristic. onCharacteristicRead later releases the key and passes
     * a successful result to the owning service's wrapper.
     */
    void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final GattOperation operation = GattOperation.ReadCharacteristic;
        operationQueue.enqueue(operation, new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                if (gatt != null) {
                    // A false return means the request was not started and no callback will
                    // follow, so the key must be released here.
                    if (!gatt.readCharacteristic(characteristic)) {
                        AppLog.logFormatted("BTDevice readCharacteristic", "%s, failed", describeCharacteristic(characteristic));
                        operationQueue.release(operation);
                    }
                } else {
                    // With no connection the request is skipped but still released, so the queue
                    // does not keep holding it.
                    operationQueue.release(operation);
                }
            }
        });
    }

    /**
     * Queues an RSSI read whose result onReadRemoteRssi stores in rssi; the failure paths release
     * the key themselves for the same reason as in readCharacteristic.
     */
    void readRemoteRssi() {
        GattOperation operation = GattOperation.ReadRemoteRssi;
        operationQueue.enqueue(operation, new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                if (gatt != null) {
                    if (!gatt.readRemoteRssi()) {
                        AppLog.logFormatted("BTDevice readRemoteRssi", "%s, failed", getLogName());
                        operationQueue.release(GattOperation.ReadRemoteRssi);
                    }
                } else {
                    operationQueue.release(GattOperation.ReadRemoteRssi);
                }
            }
        });
    }

    /**
     * Removes the wrapper by its UUID, so later callbacks for that service are ignored by
     * getService().
     */
    void removeService(GattService service) {
        AppLog.logFormatted("BTDevice removeService", "%s", describeService(service));
        services.remove(service.getUuid());
    }

    /**
     * Converts the last successful reading to Double, or returns null when none is stored.
     */
    Double getRssi() {
        return rssi == null ? null : AppUtils.toDouble(rssi);
    }

    /**
     * True as soon as any wrapper reports isSupported(); false when there are no services, for
     * example before discovery or after a disconnect.
     */
    boolean hasSensorReading() {
        for (GattService service : services.values()) {
            if (service.isSupported()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any wrapper reports isPowerSupported(); false when services is empty.
     */
    boolean hasSensorWarning() {
        for (GattService service : services.values()) {
            if (service.isPowerSupported()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any wrapper reports isPaired(); false when services is empty.
     */
    boolean hasSensorAlarm() {
        for (GattService service : services.values()) {
            if (service.isPaired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any wrapper reports isEnabled(); false when services is empty.
     */
    boolean hasSensorError() {
        for (GattService service : services.values()) {
            if (service.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty value leaves the current name unchanged, so only resetState() clears a known
     * name.
     */
    void setDeviceName(String value) {
        if (value != null && value.length() > 0) {
            if (deviceName != null) {
                if (!deviceName.equals(value)) {
                    deviceName = value;
                }
            } else {
                deviceName = value;
            }
        }
    }

    /**
     * Null unless the battery UUID is wrapped by a BatteryService.
     */
    IntegerHolder getDeviceInfo() {
        GattService gattService = getService(BluetoothUuids.batteryService);
        if (gattService instanceof BatteryService) {
            return ((BatteryService) gattService).getInfo();
        }
        return null;
    }

    /**
     * Does nothing while already connecting or connected. Otherwise it marks the device as
     * connecting at once, so repeated calls before the actual connectGatt do not queue a second
     * attempt.
     */
    @SuppressLint("MissingPermission")
    void connect(BluetoothDevice device) {
        if (connectionState != BluetoothProfile.STATE_CONNECTING && connectionState != BluetoothProfile.STATE_CONNECTED) {
            connectionState = BluetoothProfile.STATE_CONNECTING;
            AppLog.logFormatted("BTDevice connect", "runFromActivity, %s, %s", getFullName(), typeToString(device.getType()));
            // The connect is deferred to an activity: ConnectTask posts a ConnectGattTask, and
            // that task calls connectGatt with the activity as context.
            MeterBaseActivity.queueActivityRun(new ConnectTask(this, device));
        }
    }

    /**
     * Prefers the speed-and-cadence service's wheel reading and falls back to the power service's
     * power info; a reading is returned only when hasData is set, otherwise null.
     */
    CrankCadenceCalculator getWeightReading() {
        {
            GattService gattService = getService(BluetoothUuids.cyclingSpeedAndCadenceService);
            if (gattService instanceof CyclingSpeedAndCadenceService) {
                CrankCadenceCalculator reading = ((CyclingSpeedAndCadenceService) gattService).getWheelReading();
                if (reading != null && reading.hasData) {
                    return reading;
                }
            }
        }
        {
            GattService gattService = getService(BluetoothUuids.cyclingPowerService);
            if (gattService instanceof CyclingPowerService) {
                CrankCadenceCalculator reading = ((CyclingPowerService) gattService).getPowerInfo();
                if (reading != null && reading.hasData) {
                    return reading;
                }
            }
        }
        return null;
    }

    /**
     * Returns the power service wrapper only when the power UUID is wrapped by a
     * CyclingPowerService, else null.
     */
    CyclingPowerService getSecondaryService() {
        GattService gattService = getService(BluetoothUuids.cyclingPowerService);
        return gattService instanceof CyclingPowerService ? (CyclingPowerService) gattService : null;
    }

    /**
     * Same fallback order as getWeightReading: the speed-and-cadence crank reading first, then the
     * power service's crank info; each is used only when its enabled flag is set.
     */
    WheelRevCalculator getLatestReading() {
        {
            GattService gattService = getService(BluetoothUuids.cyclingSpeedAndCadenceService);
            if (gattService instanceof CyclingSpeedAndCadenceService) {
                WheelRevCalculator reading = ((CyclingSpeedAndCadenceService) gattService).getCrankReading();
                if (reading != null && reading.enabled) {
                    return reading;
                }
            }
        }
        {
            GattService gattService = getService(BluetoothUuids.cyclingPowerService);
            if (gattService instanceof CyclingPowerService) {
                WheelRevCalculator reading = ((CyclingPowerService) gattService).getCrankInfo();
                if (reading != null && reading.enabled) {
                    return reading;
                }
            }
        }
        return null;
    }

    /**
     * The builder gets a single part, so the result equals getFullName().
     */
    @Override
    public String toString() {
        SeparatedTextBuilder builder = SeparatedTextBuilder.createWithSeparator(", ");
        builder.append(getFullName());

        return builder.build();
    }

    /**
     * Null unless the device-information UUID is wrapped by a DeviceInfoService2.
     */
    TripleStrings getMeasurementService() {
        GattService gattService = getService(BluetoothUuids.deviceInformationService);
        if (gattService instanceof DeviceInfoService2) {
            return ((DeviceInfoService2) gattService).getInfo();
        }
        return null;
    }

    /**
     * Runs on a successful connect: it queues the RSSI read before service discovery, so discovery
     * waits its turn behind it.
     */
    void onConnected() {
        readRemoteRssi();
        discoverServicesAsync();
    }

    /**
     * Only asks the platform to disconnect. Cleanup happens later in resetState when the
     * disconnected callback arrives, and nothing happens when there is no handle.
     */
    @SuppressLint("MissingPermission")
    void disconnect() {
        AppLog.logFormatted("BTDevice disconnect", "%s", getFullName());
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Queues discoverServices(); onServicesDiscovered releases the key and, on success, runs
     * syncServices().
     */
    void discoverServicesAsync() {
        final GattOperation operation = GattOperation.DiscoverServices;
        operationQueue.enqueue(operation, new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                if (gatt != null) {
                    if (!gatt.discoverServices()) {
                        AppLog.logFormatted("BTDevice discoverServices", "%s, failed", getLogName());
                        operationQueue.release(operation);
                    }
                } else {
                    operationQueue.release(operation);
                }
            }
        });
    }

    /**
     * Writes the identifier always, and the name, RSSI and a "services" array only when present.
     * On a JSONException the fields already written stay in json and the error is only logged.
     */
    void dumpState(JSONObject json) {
        try {
            json.put("identifier", identifier);
            if (AppUtils.isNotEmpty(deviceName)) {
                json.put("name", deviceName);
            }
            if (rssi != null) {
                json.put("rssi", rssi);
            }
            if (AppUtils.isNotEmpty(services.values())) {
                JSONArray jsonArray = new JSONArray();
                for (GattService service : services.values()) {
                    JSONObject serviceJson = new JSONObject();
                    service.dumpToJson(serviceJson);
                    jsonArray.put(serviceJson);
                }
                json.put("services", jsonArray);
            }
        } catch (JSONException e) {
            AppLog.logFormatted("BTDevice dump", "exception, %s", e.toString());
        }
    }

    /**
     * Queues enabling notifications: it turns them on locally, then writes the enable value to the
     * characteristic's client configuration descriptor, and onDescriptorWrite releases the key.
     */
    void enableNotification(final BluetoothGattCharacteristic characteristic) {
        final GattOperation operation = GattOperation.WriteDescriptor;
        operationQueue.enqueue(operation, new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                if (gatt != null) {
                    // A false return here means no descriptor write starts, so the key is released
                    // on this path instead of in a callback.
                    if (gatt.setCharacteristicNotification(characteristic, true)) {
                        // Without this descriptor the peripheral cannot be told to notify, so the
                        // request ends here and releases its key.
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BluetoothUuids.clientCharacteristicConfiguration));
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // Only a started write leaves the key held until onDescriptorWrite
                            // arrives.
                            if (!gatt.writeDescriptor(descriptor)) {
                                AppLog.logFormatted("BTDevice enableNotification", "%s, setValue failed", describeDescriptor(descriptor));
                                operationQueue.release(operation);
                            }
                        } else {
                            AppLog.logFormatted("BTDevice enableNotification", "%s, no descriptor", describeCharacteristic(characteristic));
                            operationQueue.release(operation);
                        }
                    } else {
                        AppLog.logFormatted("BTDevice enableNotification", "%s, setCharacteristicNotification failed", describeCharacteristic(characteristic));
                        operationQueue.release(operation);
                    }
                } else {
                    operationQueue.release(operation);
                }
            }
        });
    }
}
