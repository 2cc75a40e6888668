/*
 * Drives Bluetooth LE scanning and keeps a shared static table of BleDevice objects keyed by
 * address. init() must run first: it creates the table and the action queue, and it subscribes to
 * app and permission notifications that resume or stop scanning. Scans run in one of three modes,
 * and results from any active scan create or update a BleDevice and ask it to connect. A repeating
 * timer calls checkScan, which ends a connect scan after the grace period and falls back to a
 * low-power scan of saved devices. shutdown() unsubscribes, stops everything and drops the state.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Coordinates BLE scanning and the list of known devices.
final class BluetoothManager2 {
  // Controls which kind of scan is currently running.
  private enum ScanMode {
    /**
     * No scan running; scan results that still arrive are ignored in this mode.
     */
    Off,
    /**
     * Low-latency scan filtered to saved device addresses; checkScan stops it after
     * ScanRecoveryGraceSeconds.
     */
    Connect,
    /**
     * Low-power scan filtered to saved device addresses, started only from Off.
     */
    Background,
    /**
     * Low-latency scan by sensor service UUID, or of every advertiser when unfiltered is set;
     * checkScan leaves it running.
     */
    Discovery;

    @NonNull
    @Override
    public String toString() {
      // These lowercase names appear in the scan log messages.
      String result;
      switch (this) {
        case Off:
          result = "off";
          break;
        case Connect:
          result = "connect";
          break;
        case Background:
          result = "background";
          break;
        case Discovery:
          result = "discovery";
          break;
        default:
          result = "unknown";
          break;
      }
      return result;
    }
  }

  /**
   * One static callback is passed to every startScan and stopScan call, so stopScan can end
   * whichever scan is running.
   */
  private static final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanFailed(int errorCode) {
      super.onScanFailed(errorCode);
      AppLog.logFormatted("ScanCallback onScanFailed", "%s", describeScanError(errorCode));
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);

      // Reading the name can throw SecurityException without the connect permission; here it is
      // only logged.
      try {
        BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        String deviceName = device.getName();
        AppLog.logFormatted("ScanCallback onScanResult", "%s, currentScanType=%s", AppUtils.isNotEmpty(deviceName) ? AppUtils.format("%s (%s)", address, deviceName) : address, scanMode.toString());
      } catch (SecurityException e) {
        AppLog.logFormatted("BTManager.scanCallback", "exception, %s", e.toString());
      }

      AppLog.logFormatted("BTManager.scanCallback", "currentScanType, %s", scanMode.toString());

      // Results that arrive after stopScan has set the mode to Off are dropped.
      if (scanMode != ScanMode.Off) {
        BluetoothDevice btDevice = result.getDevice();
        String identifier = btDevice.getAddress();
        BleDevice device = getDevice(identifier);

        // The first sighting of an address creates and registers a BleDevice; later results for
        // that address reuse it.
        if (device == null) {
          AppLog.logWithTag("ScanCallback onScanResult", "btDeviceList.add()");
          device = new BleDevice(identifier);
          devices.put(identifier, device);
        }

        try {
          AppLog.logWithTag("ScanCallback onScanResult", "btDevice.updateName()");
          device.setDeviceName(btDevice.getName());
          AppLog.logWithTag("ScanCallback onScanResult", "btDevice.connect()");
          device.connect(btDevice);
        } catch (SecurityException e) {
          AppLog.logFormatted("BTManager.scanCallback", "exception, %s", e.toString());
        }
      }
    }
  };

  // Seconds after which a running connect scan is stopped; also the interval of the periodic check.
  private static final double ScanRecoveryGraceSeconds = 10.0;

  /**
   * Null before init() and after shutdown(); most methods here dereference it without a check.
   */
  private static OrderedCache<String, BleDevice> devices;
  private static TaskQueue<String> deferredActions;
  /**
   * Mode of the scan last started; startScan sets it and stopScan resets it to Off.
   */
  private static ScanMode scanMode = ScanMode.Off;
  /**
   * When true, a discovery scan uses no filters, and isDiscovering is true only in that case.
   */
  private static boolean unfiltered;
  /**
   * Start time in seconds of the latest scan, which checkScan compares against the grace period.
   */
  private static double lastScanTime;
  /**
   * Non-null while the periodic check is scheduled; stopAll cancels it and clears it.
   */
  private static RepeatingTimer backgroundTimer;
  private static ValueSink notificationListener;

  static void init() {
    AppLog.logMessage("BTManager init");
    scanMode = ScanMode.Off;
    lastScanTime = 0;
    devices = new OrderedCache<>();
    deferredActions = new TaskQueue<>();

    // Becoming active or being granted permission logs the devices and resumes scanning, entering
    // the background stops everything, and a subsystem state change only resumes.
    notificationListener = new ValueSink() {
      @Override
      public void put(String key, Object value) {
        switch (key) {
          case "AndroidPermissionBluetooth.GrantedPermissionsNotification":
            logDevices();
            resumeScanning();
            break;
          case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
            logDevices();
            resumeScanning();
            break;
          case "ABApplicationDidEnterBackgroundNotification":
            stopAll();
            break;
          case "DeviceSubsystemStateChangedNotification":
            resumeScanning();
            break;
        }
      }
    };

    NotificationCenter.subscribe("AndroidPermissionBluetooth.GrantedPermissionsNotification", notificationListener);
    NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationListener);
    NotificationCenter.subscribe("ABApplicationDidEnterBackgroundNotification", notificationListener);
    NotificationCenter.subscribe("DeviceSubsystemStateChangedNotification", notificationListener);
  }

  /**
   * stopAll iterates devices, so devices is set to null only after it has run.
   */
  static void shutdown() {
    if (notificationListener != null) {
      NotificationCenter.unsubscribeAll(notificationListener);
      notificationListener = null;
    }
    stopAll();
    if (deferredActions != null) {
      deferredActions.clear();
      deferredActions = null;
    }
    devices = null;
  }

  // Connects saved LE devices directly; returns true when none are left that would need a scan.
  private static boolean connectKnownDevices() {
    // This starts as true. Without permission, or after a SecurityException, the method therefore
    // reports that no scan is needed, and startConnectScan returns without scanning.
    boolean anyConnected = true;

    // Avoid touching Bluetooth services until the user has granted permission.
    if (BluetoothPermission.isGrantedOrUnneeded()) {
      try {
        List<Sensor2> deviceList = SensorRegistry.getAvailableDevices();
        if (AppUtils.isNotEmpty(deviceList)) {
          BluetoothAdapter adapter = BluetoothHelper.getAdapter();
          if (adapter != null) {
            for (int i = 0; i < deviceList.size(); i++) {
              String identifier = deviceList.get(i).getDeviceAddress();
              BluetoothDevice btDevice = adapter.getRemoteDevice(identifier);
              // Only LE-type devices are connected directly; other entries stay in the list and
              // still need a scan.
              if (btDevice != null && btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                BleDevice device = getDevice(identifier);
                if (device == null) {
                  device = new BleDevice(identifier);
                  devices.put(identifier, device);
                }
                device.setDeviceName(btDevice.getName());
                device.connect(btDevice);
                // Example: for [LE A, classic B], removing A at i=0 and stepping back to -1 makes
                // the next pass check B at index 0. B is not LE, so it stays and the result is
                // false.
                deviceList.remove(i);
                // Stay on the same index after removing an entry.
                i--;
              }
            }
          }
        }
        // True when every saved device was connected directly or the list was empty.
        anyConnected = !AppUtils.isNotEmpty(deviceList);
      } catch (SecurityException e) {
        AppLog.logFormatted("BTManager.connectDevicesToConnect", "exception, %s", e.toString());
      }
    }

    return anyConnected;
  }

  static List<BleDevice> getDevices() {
    return devices.values();
  }

  /**
   * Appends one JSONObject per known device, filled by dumpState, in the table's iteration order.
   */
  static void saveDevices(JSONArray deviceList) {
    // Serialize each BLE device into the array.
    for (BleDevice device : devices.values()) {
      JSONObject item = new JSONObject();
      device.dumpState(item);
      deviceList.put(item);
    }
  }

  static boolean isDiscovering() {
    return scanMode == ScanMode.Discovery && unfiltered;
  }

  static BleDevice getDevice(String identifier) {
    return devices.get(identifier);
  }

  static void logDevices() {
    // Log every known device.
    for (BleDevice device : devices.values()) {
      AppLog.logFormatted("BTManager", "%s", device.toString());
    }
  }

  /**
   * All five checks must pass: Bluetooth not blocked, enabled in the sensor registry, the Sensors
   * feature available, permission granted or unneeded, and BluetoothHelper reporting availability.
   */
  static boolean canScan() {
    return !AppUtils.isBluetoothBlocked() &&
        SensorRegistry.isBluetoothEnabled() &&
        FeatureGate.isAvailable(Feature.Sensors) &&
        BluetoothPermission.isGrantedOrUnneeded() &&
        BluetoothHelper.isAvailable();
  }

  /**
   * deferredActions is null before init() and after shutdown(), so these two calls throw
   * NullPointerException then.
   */
  static void postAction(String tag, Runnable action) {
    deferredActions.enqueue(tag, action);
  }

  static void removeAction(String tag) {
    deferredActions.release(tag);
  }

  /**
   * Example: a connect scan started 12 s ago is stopped (12 >= 10) and the mode becomes Off. A
   * background scan then starts if saved devices exist; otherwise stopScan has nothing left to
   * stop.
   */
  private static void checkScan() {
    if (scanMode != ScanMode.Discovery) {
      if (scanMode == ScanMode.Connect &&
          (TimePoint.nowSeconds() - lastScanTime) >= ScanRecoveryGraceSeconds) {
        stopScan();
      }

      // This branch is also reached right after the stop above, once stopScan has set the mode to
      // Off.
      if (scanMode != ScanMode.Connect) {
        if (AppUtils.isNotEmpty(SensorRegistry.getAvailableDevices())) {
          startBackgroundScan();
        } else {
          stopScan();
        }
      }
    }
  }

  private static void startBackgroundScan() {
    // Starts only from Off, so a running scan of any kind is left alone.
    if (scanMode != ScanMode.Connect && scanMode != ScanMode.Background && scanMode != ScanMode.Discovery) {
      AppLog.logFormatted("BTManager startBackgroundScan", "%s", SensorRegistry.joinDeviceNames(SensorRegistry.getAvailableDevices()));

      List<ScanFilter> filters = new ArrayList<>();
      for (Sensor2 device : SensorRegistry.getAvailableDevices()) {
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(device.getDeviceAddress()).build();
        filters.add(scanFilter);
      }

      ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
      startScan(ScanMode.Background, filters, settings);
    }
  }

  /**
   * Saved LE devices are connected first, and only the rest are scanned for. A running connect or
   * background scan is stopped and restarted so its address filters match the current saved list,
   * while a discovery scan keeps running.
   */
  static void startConnectScan() {
    if (connectKnownDevices()) {
      return;
    }

    if (scanMode != ScanMode.Discovery) {
      AppLog.logFormatted("BTManager startConnectScan", "%s", SensorRegistry.joinDeviceNames(SensorRegistry.getAvailableDevices()));

      if (scanMode == ScanMode.Connect || scanMode == ScanMode.Background) {
        stopScan();
      }

      List<ScanFilter> filters = new ArrayList<>();
      for (Sensor2 device : SensorRegistry.getAvailableDevices()) {
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(device.getDeviceAddress()).build();
        filters.add(scanFilter);
      }

      ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
      startScan(ScanMode.Connect, filters, settings);
    }
  }

  /**
   * Codes other than the four named ones are logged as their decimal digits.
   */
  private static String describeScanError(int errorCode) {
    switch (errorCode) {
      case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
        return "alreadyStarted";
      case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
        return "appRegistrationFailed";
      case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
        return "internalError";
      case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
        return "featureUnsupported";
    }
    return AppUtils.format("%d", errorCode);
  }

  /**
   * Replaces a connect or background scan. The filters match the sensor service UUIDs, or are null
   * so that every advertiser is reported when unfiltered is true.
   */
  static void startDiscoveryScan() {
    if (scanMode != ScanMode.Discovery) {
      if (scanMode == ScanMode.Connect || scanMode == ScanMode.Background) {
        stopScan();
      }

      List<ScanFilter> filters = null;
      if (unfiltered) {
        filters = null;
      } else {
        filters = new ArrayList<>();
        for (String uuid : BluetoothUuids.getSensorServiceUuids()) {
          // UUID.fromString throws IllegalArgumentException for a malformed UUID string.
          ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(uuid))).build();
          filters.add(scanFilter);
        }
      }

      ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
      startScan(ScanMode.Discovery, filters, settings);
    }
  }

  /**
   * Restarts connect scanning and the periodic check only when canScan() holds; otherwise nothing
   * changes.
   */
  static void resumeScanning() {
    if (canScan()) {
      startConnectScan();
      startBackgroundTimer();
    }
  }

  /**
   * scanMode and lastScanTime are set just before the platform call. When permission is missing or
   * no scanner is returned, nothing happens and the mode is unchanged.
   */
  private static void startScan(ScanMode mode, List<ScanFilter> filters, ScanSettings settings) {
    // Guard scanning behind the Bluetooth permission check.
    if (BluetoothPermission.isGrantedOrUnneeded()) {
      try {
        BluetoothLeScanner scanner = BluetoothHelper.getScanner();
        if (scanner != null) {
          AppLog.logFormatted("BTManager startScan", "%s", mode.toString());
          scanMode = mode;
          lastScanTime = TimePoint.nowSeconds();
          scanner.startScan(filters, settings, scanCallback);
        }
      } catch (SecurityException e) {
        AppLog.logFormatted("BTManager.startScan", "exception, %s", e.toString());
      }
    }
  }

  /**
   * Creates at most one timer, firing every ScanRecoveryGraceSeconds; calls made while one exists
   * do nothing.
   */
  private static void startBackgroundTimer() {
    if (backgroundTimer == null) {
      backgroundTimer = new RepeatingTimer(ScanRecoveryGraceSeconds, new RepeatingTimer.TimerListener() {
        @Override
        void onFire(RepeatingTimer timer) {
          periodicScan();
        }
      });
    }
  }

  static void periodicScan() {
    checkScan();
  }

  static void disconnectStaleDevices() {
    // Ends a discovery scan and disconnects connecting devices that are not saved.
    if (scanMode == ScanMode.Discovery) {
      stopScan();
      for (BleDevice device : devices.values()) {
        // Devices still found in the registry keep connecting; only unsaved ones are disconnected.
        if (device.isConnecting() && SensorRegistry.findByIdentifier(device.getIdentifier()) == null) {
          device.disconnect();
        }
      }
    }
  }

  static void stopAll() {
    // The timer is cancelled first so the periodic check does not start a new scan; every known
    // device is then disconnected.
    cancelBackgroundTimer();
    stopScan();
    for (BleDevice device : devices.values()) {
      device.disconnect();
    }
  }

  private static void stopScan() {
    // Ensure we always hold the necessary runtime Bluetooth permissions before touching the adapter.
    if (BluetoothPermission.isGrantedOrUnneeded()) {
      if (scanMode != ScanMode.Off) {
        try {
          AppLog.logFormatted("BTManager stopScan", "%s", scanMode.toString());
          BluetoothLeScanner scanner = BluetoothHelper.getScanner();
          if (scanner != null) {
            scanner.stopScan(scanCallback);
          }
          // The mode becomes Off even when no scanner is returned; without permission the mode is
          // kept as it was.
          scanMode = ScanMode.Off;
        } catch (SecurityException e) {
          AppLog.logFormatted("BTManager.stopScan", "exception, %s", e.toString());
        }
      }
    }
  }

  private static void cancelBackgroundTimer() {
    if (backgroundTimer != null) {
      backgroundTimer.cancel();
      backgroundTimer = null;
    }
  }
}
