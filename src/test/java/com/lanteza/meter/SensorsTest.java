package com.lanteza.meter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;

import app.connection.DeviceType;
import java.util.List;
import sensor.ant.ConnectionParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SDK sensors from the Sensors tab (SensorsActivity, SensorAddActivity, WahooConnector). Opening a
 * found BLE sensor builds the SDK's BtleDevice, whose CruxSensor needs the native CruxAndroid
 * library, which the JVM lacks: the chain is driven up to the found sensor, and the readings the
 * SDK would hand on reach the run through the connection's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /**
     * Searches the menu and its submenus depth-first by localized title, returning null when
     * nothing matches. contentEquals compares the text of any CharSequence title, styled or not.
     */
    static MenuItem item(Menu menu, String key) {
        String title = AppUtils.localize(key);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) return item;
            if (item.hasSubMenu()) {
                MenuItem found = item(item.getSubMenu(), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void findsHeartRateSensorFromSensorsTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        // the Timex Connected app is not installed
        shadowOf(app).declareComponentUnbindable(new ComponentName(
            "com.timex.TimexConnected", "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Sensors, top, false);
        // Before the purchase, the Sensors tab leads to Upgrade.
        assertEquals(UpgradeActivity.class, StartAppTest.follow(top).getClass());  // not bought yet

        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);  // the store purchase, as Product.addReceipt records it
        MeterApplication.openTab(Section.Sensors, top, false);
        top = StartAppTest.follow(top);
        assertEquals(SensorsActivity.class, top.getClass());
        assertTrue(WahooConnector.isBtleReady());
        Menu menu = new android.widget.PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        top.onCreateOptionsMenu(menu);
        MenuItem add = item(menu, "SensorAddBluetooth");
        // invoke is reached by reflection, since the item's class is not named here. It runs the
        // item's action as a tap would.
        add.getClass().getMethod("invoke").invoke(add);
        top = StartAppTest.follow(top);
        assertEquals(SensorAddActivity.class, top.getClass());

        byte[] adv = {2, 1, 6, 3, 3, 0x0D, 0x18, 5, 9, 'H', 'R', 'M', '1'};  // Heart Rate service 0x180D, name HRM1
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) adv);
        BluetoothDevice belt = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        ScanResult result = new ScanResult(belt, record, -50, SystemClock.elapsedRealtimeNanos());
        // A single scanner is expected, the one the add screen started.
        List<ScanCallback> callbacks = new java.util.ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());
        callbacks.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // The one scan result becomes one paired heart-rate entry, named from the advertised name.
        List<ConnectionParams> found = WahooConnector.getPairedDevices();
        assertEquals(1, found.size());
        assertEquals(DeviceType.HEARTRATE, found.get(0).getSensorType());
        assertEquals("HRM1", WahooConnector.getDisplayName(found.get(0)));

        // Opening the belt from the add screen's list builds the native CruxSensor, so the
        // screen is left and the belt is added as its Yes does; its capabilities would come from
        // the native engine too, so heart rate is switched on as the sensor's screen does.
        new android.app.Instrumentation().callActivityOnStop(top);
        WahooDevice added = new WahooDevice(WahooDeviceConnection.getOrCreate(found.get(0)));
        WahooDevice.addDevice(added);
        added.setHeartRateState(WahooDevice.DeviceState2.On);
        WahooDeviceConnection connection = WahooDeviceConnection.getOrCreate(found.get(0));
        MeterApplication.openTab(Section.Stopwatch, top, false);
        top = StartAppTest.follow(top);
        RecordRunTest.find(top.getWindow().getDecorView(), AppUtils.localize("StartButtonRunViewLabel")).performClick();
        for (int i = 0; i < 6; i++) {
            final int bpm = 120 + i;   // as the SDK's heart rate helper hands each sample to its listener
            connection.onCadence(new app.feature.CadenceProvider.CadenceSample() {
                public int getCadence() { return bpm; }
                public long getTimeMs() { return System.currentTimeMillis(); }
            });
            // Half a second of wall clock between samples lets the recording take each one.
            Thread.sleep(500);
            StartAppTest.idle(1);
        }
        // The current heart rate is the last sample sent, 120 + 5.
        assertEquals(Integer.valueOf(125), RunModel.getHeartRate(true));
        SqlStatement q = new SqlStatement("SELECT COUNT(*), MAX(heartRate) FROM heartRateData WHERE runID=?");
        q.bindInt(RunModel.getRunId());
        q.step();
        assertTrue("no heart rate recorded", q.getInt() > 0);
        int max = q.getInt();
        // Which samples get stored depends on timing, so only the sent range 120-125 is checked.
        assertTrue("recorded " + max, max >= 120 && max <= 125);
        q.close();
    }
}
