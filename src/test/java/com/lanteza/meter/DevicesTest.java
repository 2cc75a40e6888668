/*
 * Drives a Bluetooth LE heart-rate belt through the app under Robolectric. BLE support,
 * permissions and an enabled adapter are set up, the Sensors tab's Add screen is opened, and a
 * scan result with the Heart Rate service is delivered to the app's scan callbacks. The app's GATT
 * connection is then given the service and notifications, and the user picks and confirms the
 * belt. Its signal strength must show on the Sensors screen, and its readings must be stored in
 * heartRateData during a run.
 */
package com.lanteza.meter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plain BLE sensors through DevicesActivity and BluetoothManager2: found, paired, their signal shown, read. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Expands a 16-bit Bluetooth id onto the standard Bluetooth base UUID; 0x180D becomes
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    static void tap(Menu menu, String key) throws Exception {
        MenuItem item = SensorsTest.item(menu, key);
        assertNotNull(key, item);
        // The item's invoke method is called by reflection, as a tap would call it, so the
        // activity's own menu handling runs.
        item.getClass().getMethod("invoke").invoke(item);
    }

    @Test
    public void findsPairsAndReadsHeartRate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        Activity top = StartAppTest.launch();
        // the user declines notifications when asked at the start
        top.onRequestPermissionsResult(0, new String[] {Manifest.permission.POST_NOTIFICATIONS},
            new int[] {PackageManager.PERMISSION_DENIED});
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);  // the store purchase, as Product.addReceipt records it
        AppSettings.setSubsystemMode(DeviceCapabilities.SubsystemMode.Device);  // Settings > Advanced > sensors: the phone's Bluetooth
        MeterApplication.openTab(Section.Sensors, top, false);
        top = StartAppTest.follow(top);
        assertEquals(DevicesActivity.class, top.getClass());
        Menu menu = new android.widget.PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        top.onCreateOptionsMenu(menu);
        tap(menu, "Add");
        top = StartAppTest.follow(top);
        assertEquals(DeviceAddActivity.class, top.getClass());

        // a belt with the Heart Rate service advertises itself
        BluetoothDevice belt = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(belt).setName("HRM2");
        BluetoothGattService hr = new BluetoothGattService(uuid16(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid16(0x2A37),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        hr.addCharacteristic(measurement);
        byte[] adv = {2, 1, 6, 3, 3, 0x0D, 0x18, 5, 9, 'H', 'R', 'M', '2'};
        // parseFromBytes is reached by reflection to build a ScanRecord from the raw advertising
        // bytes.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) adv);
        ScanResult result = new ScanResult(belt, record, -50, SystemClock.elapsedRealtimeNanos());
        // Every callback the app registered with the scanner gets the result.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        StartAppTest.idle(1);
        BleDevice device = BluetoothManager2.getDevice("AA:BB:CC:DD:EE:02");
        assertNotNull("not found", device);
        BluetoothGatt gatt = device.gatt;
        // The app must have opened a GATT connection on its own once the belt was found.
        assertNotNull("no GATT connection", gatt);
        shadowOf(gatt).addDiscoverableService(hr);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:02");
        StartAppTest.idle(1);
        // the belt notifies 72 bpm
        measurement.setValue(new byte[] {0, 72});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        StartAppTest.idle(1);
        // Six half-second waits, 3 s in all, cover at least one 2 s refresh.
        for (int i = 0; i < 6; i++) { Thread.sleep(500); StartAppTest.idle(1); }  // the list refreshes every 2 s
        ((DeviceAddActivity) top).onItemUpdated(0, 0, null);  // the user taps the belt
        StartAppTest.idle(1);
        ((AppAlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        StartAppTest.idle(1);
        // Confirming the dialog leaves exactly one registered device, and the registry reports its
        // last reading of 72 bpm.
        assertEquals(1, SensorRegistry.getDevices().size());
        assertEquals(Integer.valueOf(72), SensorRegistry.getHeartRate());
        // A successful read of -70 dBm, which the Sensors screen then shows as 60%.
        shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, -70, BluetoothGatt.GATT_SUCCESS);
        MeterApplication.openTab(Section.Sensors, top, false);
        top = StartAppTest.follow(top);
        // Collects every text on the screen into one string, which also serves as the failure
        // message.
        String shown = RecordRunTest.texts(top.getWindow().getDecorView(), new java.util.ArrayList<>()).toString();
        assertTrue(shown, shown.contains(AppUtils.localize("Signal") + ": 60%"));   // -70 dBm
        MeterApplication.openTab(Section.Stopwatch, top, false);
        top = StartAppTest.follow(top);
        RecordRunTest.find(top.getWindow().getDecorView(), AppUtils.localize("StartButtonRunViewLabel")).performClick();
        StartAppTest.idle(1);
        assertEquals(RunState.Running, RunModel.getRunState());
        // Six readings of 80 to 85 bpm, half a second apart, sent while the run records.
        for (int i = 0; i < 6; i++) {
            measurement.setValue(new byte[] {0, (byte) (80 + i)});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
            Thread.sleep(500);
            StartAppTest.idle(1);
        }
        SqlStatement q = new SqlStatement("SELECT COUNT(*), MAX(heartRate) FROM heartRateData WHERE runID=?");
        q.bindInt(RunModel.getRunId());
        // The query returns one row; the first getInt is checked as the row count and the second
        // as the highest heart rate.
        q.step();
        assertTrue("no heart rate recorded", q.getInt() > 0);
        int max = q.getInt();
        // Any recorded value must come from the readings sent during the run, 80 to 85.
        assertTrue("recorded " + max, max >= 80 && max <= 85);
        q.close();
    }
}
