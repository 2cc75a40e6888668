/*
 * Rides with a simulated Bluetooth LE power meter through the app's screens. The test grants
 * permissions, enables the adapter, launches the app and opens the Sensors tab's Add screen. It
 * then hands a scan result to the app's scan callbacks, gives the device's GATT connection a
 * Cycling Power service and connects it. Thirty measurement notifications follow, two thirds of a
 * second apart: at the sixth the device is confirmed and the ride started, and later even steps
 * add location fixes. panes gathers every pager page's text, checked while recording and after
 * Stop.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A ride with a BLE power meter paired through DevicesActivity (a class of its own: the app starts once a JVM). */
@RunWith(RobolectricTestRunner.class)
public class RideSensorsTest {
    /**
     * Steps the pager through each page, idling once so the page draws, and appends the whole
     * window's text each time; the pager is left on its last page.
     */
    static String panes(Activity top) {
        SafeViewPager pager = StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class);
        String texts = "";
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            pager.setCurrentItem(p);
            StartAppTest.idle(1);
            texts += StoredRun.texts(top.getWindow().getDecorView());
        }
        return texts;
    }

    /** The Laps and Splits panes show the meter's 90 rpm and 217 W while recording and after Stop. */
    @Test
    public void splitsAndLapsShowCadenceAndPower() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch, so the feature and permissions already hold when the app first checks
        // them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        Activity top = StartAppTest.launch();
        // Answers the launch's notification permission request as a user's refusal would.
        top.onRequestPermissionsResult(0, new String[] {Manifest.permission.POST_NOTIFICATIONS},
            new int[] {PackageManager.PERMISSION_DENIED});
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);  // the store purchase, as Product.addReceipt records it
        AppSettings.setSubsystemMode(DeviceCapabilities.SubsystemMode.Device);
        MeterApplication.openTab(Section.Sensors, top, false);
        top = StartAppTest.follow(top);
        // A throwaway PopupMenu menu receives the activity's options, so its Add item can be
        // tapped as the action bar would.
        Menu menu = new android.widget.PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        top.onCreateOptionsMenu(menu);
        DevicesTest.tap(menu, "Add");
        top = StartAppTest.follow(top);
        // a power meter with the Cycling Power service (0x1818) advertises itself
        BluetoothGattService cp = new BluetoothGattService(DevicesTest.uuid16(0x1818), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(DevicesTest.uuid16(0x2A63),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(DevicesTest.uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        cp.addCharacteristic(measurement);
        byte[] adv = {2, 1, 6, 3, 3, 0x18, 0x18, 5, 9, 'P', 'W', 'R', '3'};
        // parseFromBytes is hidden from the public SDK, so it is reached by reflection.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) adv);
        ScanResult result = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), record, -50, SystemClock.elapsedRealtimeNanos());
        // Each scan callback the app registered gets the result, as if the scanner had found the
        // device.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        StartAppTest.idle(1);
        // Relies on the app having made a GATT connection for this address while handling the scan
        // result.
        BluetoothGatt gatt = BluetoothManager2.getDevice("AA:BB:CC:DD:EE:03").gatt;
        // Service and notification permission are set before the connection is announced, so
        // discovery and subscription find them.
        shadowOf(gatt).addDiscoverableService(cp);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:03");
        StartAppTest.idle(1);
        Activity2.setSelectedActivity(4, false);  // Cycle, as the activity list selects it
        for (int i = 0; i < 30; i++) {
            // 217 W and one crank turn every 683/1024 s (90 rpm)
            int t = i * 683;
            // Cycling Power Measurement: flags 0x0020 (crank data present), then little-endian 217
            // W, i crank revolutions and the event time t in 1/1024 s; one turn per 683/1024 s =
            // 0.667 s gives 60 / 0.667 = 90 rpm.
            measurement.setValue(new byte[] {0x20, 0, (byte) 217, 0, (byte) i, (byte) (i >> 8), (byte) t, (byte) (t >> 8)});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
            // Picks the first device row, confirms the dialog, then clicks Start at once without
            // waiting for the button to show.
            if (i == 5) {  // the user taps the meter and confirms, then starts the ride on the Stopwatch
                ((DeviceAddActivity) top).onItemUpdated(0, 0, null);
                StartAppTest.idle(1);
                ((AppAlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
                MeterApplication.openTab(Section.Stopwatch, top, false);
                top = StartAppTest.follow(top);
                RecordRunTest.find(top.getWindow().getDecorView(), AppUtils.localize("StartButtonRunViewLabel")).performClick();
            }
            // Fixes start after the ride does, every other step, 0.00005 degrees apart at 8 m/s.
            if (i > 5 && i % 2 == 0) RecordRunTest.fix(45.0 + i * 0.00005, 7.0, 8f, 100.0);
            // The app times on the wall clock, so the sleep matches the 683/1024 s crank spacing.
            Thread.sleep(667);
            StartAppTest.idle(1);
        }
        String running = panes(top);
        // Every notification carries the same values, so max and average agree.
        String both = "Max cycle cadence\n90 rpm\nAvg cycle cadence\n90 rpm\nMax power\n217 W\nAvg power\n217 W\n";
        assertTrue(running, running.contains("Interval: 1\n") && running.contains(both));  // the Laps pane
        assertTrue(running, running.contains("Splits title\n") && !running.contains("Max cycle cadence\n0 rpm\n")
            && !running.contains("Max power\n0 W\n"));  // the Splits pane of the ride's one split
        // tap delivers touches and idles, so the panes read after Stop show the stopped state.
        RecordRunTest.tap(top, "StopButtonRunViewLabel");
        String stopped = panes(top);
        assertTrue(stopped, stopped.contains(both) && !stopped.contains("Max cycle cadence\n0 rpm\n") && !stopped.contains("Max power\n0 W\n"));
    }
}
