/*
 * Runs Android BLE discovery and turns each scan result into a ScanListener.onResult call carrying
 * a DeviceType, name, RSSI and optional AdvertisementData. The create factory picks Sdk26Scanner
 * on API 26 and above and Sdk23Scanner otherwise. Both start scanning in getStatus, which checks
 * adapter, permissions and location service and returns a Discovery.ResultCode, and both stop
 * scanning in execute. Each instance keeps one ScanCallback field that is handed to both startScan
 * and stopScan, so a stop cancels only the scan that same object started. Results are classified
 * first by advertised service UUIDs and, failing that, by device name through deliverNameOnly.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

import app.ble.gatt.BleUuids;
import app.connection.DeviceType;
import app.logging.Logger;
import com.ralrevio.common.android.PermissionUtils;
import sensor.ant.ProductType;
import util.files.FileHelper;
import discovery.Discovery;

/**
 * The constructor is private, so the two nested subclasses are the only implementations and create
 * is the way to obtain one; context and listener are fixed for the instance's lifetime.
 */
abstract class BleScanner extends BleOperation {

    private final Context context;
    private final ScanListener listener;

    /**
     * Chooses by the running API level: SDK_INT 26 or higher yields Sdk26Scanner, and anything
     * lower, such as 24, yields Sdk23Scanner. Neither constructor starts a scan; callers must call
     * getStatus for that.
     */
    public static BleScanner create(Context context, ScanListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Sdk26Scanner(context, listener);
        } else {
            return new Sdk23Scanner(context, listener);
        }
    }

    /**
     * Builds one ScanFilter per known 16-bit service UUID, each with a single UUID and the shared mask.
     */
    private static List<ScanFilter> buildScanFilters() {
        // The list grows by one entry per element of BleUuids.knownShortUuids, so an empty array
        // gives an empty list, which startScan treats as no filtering at all.
        List<ScanFilter> scanFilters = new ArrayList<>();

        // One mask object is shared by every filter; each filter matches when the advertised UUID
        // agrees with that filter's own UUID on the bits the mask selects.
        ParcelUuid serviceUuidMask = ParcelUuid.fromString("00001111-0000-0000-0000-000000000000");

        for (int shortUuid : BleUuids.knownShortUuids) {
            // ParcelUuid.fromString needs a full UUID string, so a malformed result throws and
            // aborts building the whole list.
            String uuidStr = BleUuids.toUuidString(shortUuid);
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setServiceUuid(ParcelUuid.fromString(uuidStr), serviceUuidMask);
            ScanFilter filter = builder.build();
            scanFilters.add(filter);
        }
        return scanFilters;
    }

    /**
     * Any exception from getDefaultAdapter is logged and converted to null, so callers have one
     * null check that covers both a missing adapter and a failed lookup.
     */
    private static BluetoothAdapter getBluetoothAdapter() {
        try {
            return BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            Logger.errorWith("BTLEScannerAndroid", "getBluetoothAdapter Exception", e);
            return null;
        }
    }

    protected ScanListener getListener() {
        return listener;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Turns a ScanCallback error code into a log label; codes without a case, for example 42, come
     * back as UNKNOWN_42.
     */
    private static String describeScanError(int scanError) {
        switch (scanError) {
        case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
            return "ALREADY_STARTED";
        case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED :
            return "APPLICATION_REGISTRATION_FAILED";
        case ScanCallback.SCAN_FAILED_INTERNAL_ERROR           :
            return "INTERNAL_ERROR";
        case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED      :
            return "FEATURE_UNSUPPORTED";
        default:
            return "UNKNOWN_" + scanError;
        }
    }

    //-----------------------------------------------------------------------
    // Reports a device recognised only by its advertised name

    private static void deliverNameOnly(ScanListener listener, BluetoothDevice device, String name, int rssi) {
        // Both lookups must succeed or the result is dropped silently: a name that ProductType
        // does not recognise, or a product with no sensor type, produces no callback.
        ProductType productType = ProductType.fromName(name);
        if (productType == null) return;

        DeviceType deviceType = productType.getSensorType();
        if (deviceType == null) return;

        Logger.verbose("BTLEScannerAndroid", "onScanResultNameOnly", name, rssi);
        // Advertisement data is passed as null because no UUID-based DeviceType was found to drive
        // manufacturer-data parsing.
        listener.onResult(new BluetoothDeviceAndroid(device), deviceType, name, rssi, null);
    }

    //-----------------------------------------------------------------------

    private BleScanner(Context context, ScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Used on API 26 and above; unlike Sdk23Scanner it may install service-UUID scan filters,
     * either whenever filtersEnabled is set or whenever some display is off.
     */
    private static class Sdk26Scanner extends BleScanner {

        /**
         * Evaluated once when the instance is created, before the constructor body runs, so a
         * later change to the underlying setting affects only scanners created afterwards.
         */
        private final boolean filtersEnabled = FileHelper.isSdRootFileExists("cfg_BTLEStackScanner_scanFiltersEnabled");
        /**
         * May be null if the system service is unavailable; getStatus then assumes the screen is
         * on.
         */
        private final DisplayManager displayManager;

        private Sdk26Scanner(Context context, ScanListener listener) {
            super(context, listener);
            displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        }

        /**
         * The same callback object is passed to startScan and stopScan, so it must stay a single
         * final field; a different object would not stop the running scan.
         */
        private final ScanCallback scanCallback = new ScanCallback() {
            @Override public void onScanFailed(int errorCode) {
                // On ALREADY_STARTED the scan is stopped with execute and started again with
                // getStatus; the ResultCode of that restart is discarded, so a failed restart is
                // visible only in the log.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    Logger.warn("BTLEScannerAndroid.Sdk26","onScanFailed", describeScanError(errorCode), "restarting");
                    Sdk26Scanner.this.execute();
                    Sdk26Scanner.this.getStatus();
                } else {
                    // Other failure codes are only logged; no retry is attempted and the listener
                    // is not told.
                    Logger.errorWith("BTLEScannerAndroid.Sdk26","onScanFailed", describeScanError(errorCode));
                }
            }
            @Override public void onScanResult(int callbackType, ScanResult result) {
                // Each early return below means the listener hears nothing about this result.
                if (result == null) {
                    Logger.error("BTLEScannerAndroid.Sdk26","onScanResult result null");
                    return;
                }

                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    Logger.errorWith("BTLEScannerAndroid.Sdk26","onScanResult scanRecord null", result);
                    return;
                }

                String deviceName = scanRecord.getDeviceName();
                // Results without an advertised name are dropped without logging, even if their
                // service UUIDs would identify a known device type.
                if (deviceName == null) return;

                BluetoothDevice device = result.getDevice();
                if (device == null) {
                    Logger.errorWith("BTLEScannerAndroid.Sdk26","onScanResult Device null", result);
                    return;
                }

                int rssi = result.getRssi();

                // A record with no service UUID list falls back to name-based classification; the
                // same fallback follows when the UUIDs map to no DeviceType.
                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids == null) {
                    Logger.debug("BTLEScannerAndroid.Sdk26","onScanResult ServiceUuids null", result);

                    deliverNameOnly(getListener(), device, deviceName, rssi);
                    return;
                }

                DeviceType deviceType = AdvertisementParser.deviceTypeFromUuids(serviceUuids);
                if (deviceType == null) {
                    deliverNameOnly(getListener(), device, deviceName, rssi);
                    return;
                }

                AdvertisementData advertisementData = null;
                // Raw record bytes feed manufacturer-data parsing for the UUID-derived type; if
                // getBytes returns null, the result is still reported, with null
                // AdvertisementData.
                byte[] bytes = scanRecord.getBytes();
                if (bytes != null) {
                    advertisementData = AdvertisementParser.parseManufacturerData(deviceType, bytes);
                }

                // Only CALLBACK_TYPE_ALL_MATCHES reaches the listener; it is the ScanSettings
                // default and getStatus never changes the callback type. Name-only deliveries
                // above return before this check, so they are reported whatever the callback type.
                switch (callbackType) {
                case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                default:
                    Logger.errorWith("BTLEScannerAndroid.Sdk26","onScanResult unexpected callbackType", callbackType);
                    break;
                case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                    Logger.verbose("BTLEScannerAndroid.Sdk26","onScanResult ALL_MATCHES", deviceName, rssi);
                    getListener().onResult(new BluetoothDeviceAndroid(device), deviceType, deviceName, rssi, advertisementData);
                    break;
                }
               
            }
        };

        /**
         * Returns HARDWARE_NOT_ENABLED, INSUFFICIENT_PERMISSIONS, LOCATION_SERVICES_DISABLED or
         * FAILED at the first check that fails, in that order, and SUCCESS once startScan returns
         * without throwing; results then arrive asynchronously through scanCallback.
         */
        @Override public Discovery.ResultCode getStatus() {
            Logger.trace("BTLEScannerAndroid.Sdk26","startDiscovery");

            BluetoothAdapter btAdapter = getBluetoothAdapter();
            if (btAdapter == null) {
                Logger.error("BTLEScannerAndroid.Sdk26","startDiscovery no btAdapter");
                return Discovery.ResultCode.HARDWARE_NOT_ENABLED;
            }

            if (!btAdapter.isEnabled()) {
                Logger.notice("BTLEScannerAndroid.Sdk26","startDiscovery not enabled");
                return Discovery.ResultCode.HARDWARE_NOT_ENABLED;
            }

            // The create factory constructs this class only when this holds; the else branch logs
            // and returns FAILED without scanning.
            if (Build.VERSION.SDK_INT >= 26/* Build.VERSION_CODES.O */) {
                Context context = getContext();

                // Either location permission suffices; lacking both, no scan is attempted.
                if (!PermissionUtils.hasAnyPermission(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Logger.error("BTLEScannerAndroid.Sdk26","startDiscovery insufficient permissions");
                    return Discovery.ResultCode.INSUFFICIENT_PERMISSIONS;
                }

                if (!BluetoothAdapterUtils.isLocationServiceOk(context)) {
                    Logger.error("BTLEScannerAndroid.Sdk26","startDiscovery location services disabled");
                    return Discovery.ResultCode.LOCATION_SERVICES_DISABLED;
                }

                ScanSettings.Builder builder = new ScanSettings.Builder();
                // Balanced mode is used regardless of screen state; only the filter list changes
                // below.
                builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                ScanSettings scanSettings = builder.build();

                boolean screenOff = false;

                // Walks the displays and stops at the first in STATE_OFF; for example, with
                // displays [ON, OFF], screenOff becomes true at the second. A null manager or
                // display array leaves screenOff false.
                if (displayManager != null) {
                    Display[] displays = displayManager.getDisplays();
                    if (displays != null) {
                        for (Display display : displays) {
                            int state = display.getState();
                            if (state == Display.STATE_OFF) {
                                screenOff = true;
                                break;
                            }
                        }
                    }
                }

                Logger.info("BTLEScannerAndroid.Sdk26","startDiscovery screenOff=", screenOff, " scanFiltersEnabled=", filtersEnabled);

                List<ScanFilter> scanFilters;
                // Filters apply when either flag is set; with both false, the empty list requests
                // an unfiltered scan, so any named device can reach onScanResult.
                if (filtersEnabled || screenOff)
                    scanFilters = buildScanFilters();
                else
                    scanFilters = new ArrayList<>();

                BluetoothLeScanner bluetoothLeScanner = btAdapter.getBluetoothLeScanner();
                // Checked after the filter list is built; a null scanner yields FAILED.
                if (bluetoothLeScanner == null) {
                    Logger.error("BTLEScannerAndroid.Sdk26","startDiscovery no scanner");
                    return Discovery.ResultCode.FAILED;
                }

                try {
                    // SUCCESS means only that the request was accepted without an exception; an
                    // asynchronous rejection arrives later in onScanFailed.
                    bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
                    return Discovery.ResultCode.SUCCESS;

                } catch (Exception e) {
                    Logger.errorWith("BTLEScannerAndroid.Sdk26", "startDiscovery Exception", e);
                    e.printStackTrace();
                    return Discovery.ResultCode.FAILED;
                }

            } else {
                Logger.unexpected("SDK=" + Build.VERSION.SDK_INT);
                return Discovery.ResultCode.FAILED;
            }
        }

        /**
         * Stops the scan tied to scanCallback; it returns after logging when the adapter or
         * scanner is missing, and exceptions from stopScan are logged rather than rethrown.
         */
        @Override public void execute() {
            Logger.trace("BTLEScannerAndroid.Sdk26","stopDiscovery");

            BluetoothAdapter btAdapter = getBluetoothAdapter();
            if (btAdapter == null) {
                Logger.error("BTLEScannerAndroid.Sdk26","stopDiscovery no btAdapter");
                return;
            }

            if (Build.VERSION.SDK_INT >= 26/* Build.VERSION_CODES.O */) {
                BluetoothLeScanner bluetoothLeScanner = btAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner == null) {
                    Logger.error("BTLEScannerAndroid.Sdk26","stopDiscovery no scanner");
                    return;
                }

                try {
                    bluetoothLeScanner.stopScan(scanCallback);

                } catch (Exception e) {
                    Logger.errorWith("BTLEScannerAndroid.Sdk26", "stopDiscovery Exception", e);
                    e.printStackTrace();
                }
            } else {
                Logger.unexpected("SDK=" + Build.VERSION.SDK_INT);
            }
        }
    }

    /**
     * Used below API 26; it always scans without filters and has no screen-state check, otherwise
     * repeating Sdk26Scanner's checks and callback handling.
     */
    private static class Sdk23Scanner extends BleScanner {

        private Sdk23Scanner(Context context, ScanListener listener) {
            super(context, listener);
        }

        /**
         * Same single-instance requirement as in Sdk26Scanner: stopScan in execute must receive
         * this exact object.
         */
        private final ScanCallback scanCallback = new ScanCallback() {
            @Override public void onScanFailed(int errorCode) {
                // The restart path matches Sdk26Scanner's: execute then getStatus, with the
                // returned ResultCode discarded.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    Logger.warn("BTLEScannerAndroid.Sdk23","onScanFailed", describeScanError(errorCode), "restarting");
                    Sdk23Scanner.this.execute();
                    Sdk23Scanner.this.getStatus();
                } else {
                    Logger.errorWith("BTLEScannerAndroid.Sdk23","onScanFailed", describeScanError(errorCode));
                }
            }
            @Override public void onScanResult(int callbackType, ScanResult result) {
                if (result == null) {
                    Logger.error("BTLEScannerAndroid.Sdk23","onScanResult result null");
                    return;
                }

                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    Logger.errorWith("BTLEScannerAndroid.Sdk23","onScanResult scanRecord null", result);
                    return;
                }

                String deviceName = scanRecord.getDeviceName();
                // Unnamed devices are dropped here too, before any UUID check.
                if (deviceName == null) return;

                BluetoothDevice device = result.getDevice();
                if (device == null) {
                    Logger.errorWith("BTLEScannerAndroid.Sdk23","onScanResult Device null", result);
                    return;
                }

                int rssi = result.getRssi();

                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids == null) {
                    Logger.debug("BTLEScannerAndroid.Sdk23","onScanResult ServiceUuids null", result);

                    deliverNameOnly(getListener(), device, deviceName, rssi);
                    return;
                }

                DeviceType deviceType = AdvertisementParser.deviceTypeFromUuids(serviceUuids);
                if (deviceType == null) {
                    deliverNameOnly(getListener(), device, deviceName, rssi);
                    return;
                }

                AdvertisementData advertisementData = null;
                byte[] bytes = scanRecord.getBytes();
                if (bytes != null) {
                    advertisementData = AdvertisementParser.parseManufacturerData(deviceType, bytes);
                }

                // As in Sdk26Scanner, only ALL_MATCHES is forwarded; name-only results were
                // already delivered and returned above.
                switch (callbackType) {
                case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                default:
                    Logger.errorWith("BTLEScannerAndroid.Sdk23","onScanResult unexpected callbackType", callbackType);
                    break;
                case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                    Logger.verbose("BTLEScannerAndroid.Sdk23","onScanResult ALL_MATCHES", deviceName, rssi);
                    getListener().onResult(new BluetoothDeviceAndroid(device), deviceType, deviceName, rssi, advertisementData);
                    break;
                }

            }
        };

        /**
         * Same check order and ResultCodes as Sdk26Scanner.getStatus, but with no SDK branch and
         * no display lookup.
         */
        @Override public Discovery.ResultCode getStatus() {
            Logger.trace("BTLEScannerAndroid.Sdk23","startDiscovery");

            BluetoothAdapter btAdapter = getBluetoothAdapter();
            if (btAdapter == null) {
                Logger.error("BTLEScannerAndroid.Sdk23","startDiscovery no btAdapter");
                return Discovery.ResultCode.HARDWARE_NOT_ENABLED;
            }

            if (!btAdapter.isEnabled()) {
                Logger.notice("BTLEScannerAndroid.Sdk23","startDiscovery not enabled");
                return Discovery.ResultCode.HARDWARE_NOT_ENABLED;
            }

            Context context = getContext();

            if (!PermissionUtils.hasAnyPermission(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Logger.error("BTLEScannerAndroid.Sdk23","startDiscovery insufficient permissions");
                return Discovery.ResultCode.INSUFFICIENT_PERMISSIONS;
            }

            if (!BluetoothAdapterUtils.isLocationServiceOk(context)) {
                Logger.error("BTLEScannerAndroid.Sdk23","startDiscovery location services disabled");
                return Discovery.ResultCode.LOCATION_SERVICES_DISABLED;
            }

            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            ScanSettings scanSettings = builder.build();

            // Always empty, so every scan is unfiltered and classification happens entirely in
            // onScanResult.
            List<ScanFilter> scanFilters = new ArrayList<>();

            BluetoothLeScanner bluetoothLeScanner = btAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner == null) {
                Logger.error("BTLEScannerAndroid.Sdk23","startDiscovery no scanner");
                return Discovery.ResultCode.FAILED;
            }

            try {
                bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
                return Discovery.ResultCode.SUCCESS;

            } catch (Exception e) {
                Logger.errorWith("BTLEScannerAndroid.Sdk23", "startDiscovery Exception", e);
                e.printStackTrace();
                return Discovery.ResultCode.FAILED;
            }
        }

        /**
         * Stops the scan registered with scanCallback; a missing adapter or scanner and stopScan
         * exceptions are logged only.
         */
        @Override public void execute() {
            Logger.trace("BTLEScannerAndroid.Sdk23","stopDiscovery");

            BluetoothAdapter btAdapter = getBluetoothAdapter();
            if (btAdapter == null) {
                Logger.error("BTLEScannerAndroid.Sdk23","stopDiscovery no btAdapter");
                return;
            }

            BluetoothLeScanner bluetoothLeScanner = btAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner == null) {
                Logger.error("BTLEScannerAndroid.Sdk23","stopDiscovery no scanner");
                return;
            }

            try {
                bluetoothLeScanner.stopScan(scanCallback);

            } catch (Exception e) {
                Logger.errorWith("BTLEScannerAndroid.Sdk23", "stopDiscovery Exception", e);
                e.printStackTrace();
            }
        }
    }
}
