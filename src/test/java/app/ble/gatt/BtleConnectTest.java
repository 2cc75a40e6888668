/*
 * Runs BtleGattStateMachine through a whole heart rate connection on Robolectric's Bluetooth
 * shadows, with Env as the host that logs each callback into one list. The test enables the
 * adapter and grants permissions, then connects. It builds a heart rate service on the shadow GATT
 * with a notifying measurement characteristic and its 0x2902 descriptor, and simulates the link
 * coming up. It then checks the event order, pushes one measurement and disconnects. idle advances
 * the main looper in quarter-second steps and sleeps briefly between them, so work off the main
 * thread can catch up.
 */
package app.ble.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.ble.BluetoothAdapterFactory;
import app.connection.ConnectionState;
import app.connection.HardwareConfig;
import app.connection.HardwareConnector;
import app.connection.HardwareState;
import sensor.ant.ProductType;
import app.connection.TransportType;
import discovery.Discovery;
import discovery.DiscoveryCallback;
import app.sensor.SensorConnection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BtleConnectTest {

    /**
     * This is the characteristic the test lets notify; 0x2A37 in decimal is the 10807 expected in
     * the discovered set.
     */
    static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * Each step advances the main looper clock by 250 ms and runs what is due, then sleeps 30 ms
     * of real time. idle(48) therefore covers 12 s of looper time.
     */
    static void idle(int quarterSeconds) throws InterruptedException {
        for (int i = 0; i < quarterSeconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(30);
        }
    }

    /** Records what the state machine tells its host. */
    static class Env implements BtleGattStateMachine.GattEnvironment {
        final HardwareConnector connector;
        /**
         * Every callback that adds here is synchronized on Env, and the test reads the list inside
         * synchronized (env), so both sides use one monitor.
         */
        final List<Object> events = new ArrayList<>();
        Env(HardwareConnector connector) { this.connector = connector; }
        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        @Override public Discovery startDiscovery(DiscoveryCallback l) { return connector.startDiscovery(l, TransportType.BTLE); }
        @Override public void stopDiscovery(DiscoveryCallback l) { connector.stopDiscovery(l); }
        @Override public ProductType getDiscoveryCache() { return null; }
        @Override public boolean isDiscovering() { return connector.isDiscovering(TransportType.BTLE); }
        @Override public synchronized void onStateChanged(ConnectionState s) { events.add(s); }
        @Override public void reportConnectedSeconds(long s) {}
        /**
         * The raw array is stored itself, so the test can compare bytes at a known index.
         */
        @Override public synchronized void onCharacteristicChanged(int c, byte[] v) { events.add(v); }
        @Override public synchronized void onCharacteristicRead(boolean ok, int c, byte[] v) { events.add("read " + ok); }
        @Override public synchronized void onCharacteristicsDiscovered(Set<Integer> chars) { events.add(chars); }
        @Override public void onRssiRead(int rssi) {}
        @Override public synchronized void onWriteComplete(boolean ok, int c) { events.add("write " + ok); }
        @Override public synchronized void onDescriptorWritten(boolean ok, int c) { events.add("notify " + ok); }
        @Override public synchronized void onConnectionFailure(app.connection.BtleError e) { events.add(e); }
    }

    /**
     * A heart rate strap is connected with the connector running: GATT connect, service discovery,
     * notification set up through the command queue, a measurement reaches the host, then it
     * disconnects. (BtleDevice itself needs the native crux library, so the state machine is
     * driven with a host of its own.)
     */
    @Test
    public void heartRateStrapConnectsAndNotifies() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The scan, connect and location permissions are granted so that permission checks on the
        // connect path pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // the Timex companion app is not installed
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");
        HardwareConnector connector = new HardwareConnector(ctx, new HardwareConnector.Listener() {
            @Override public void onHardwareConnectorStateChanged(TransportType t, HardwareState s) {}
            @Override public void onFirmwareUpdateRequired(SensorConnection c, String v, String url) {}
        });
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Env env = new Env(connector);
        // The device is looked up by the same address as dev, so the GATT the state machine opens
        // shows up on dev's shadow.
        BtleGattStateMachine sm = new BtleGattStateMachine(env, new HardwareConfig(ctx),
                BluetoothAdapterFactory.getAdapter().getDevice("00:11:22:33:44:55"), "TICKR 1234");

        sm.connect();
        // Twelve seconds of looper time let the connect attempt open exactly one GATT.
        idle(48);
        assertEquals(1, shadowOf(dev).getBluetoothGatts().size());
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        BluetoothGattService hr = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(HR_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE);
        measurement.addDescriptor(ccc);
        hr.addCharacteristic(measurement);
        // The services go onto the shadow only once the GATT exists, so that service discovery
        // after the simulated connect finds them.
        shadowOf(gatt).addDiscoverableService(hr);
        // This lets the shadow accept enabling notification on the measurement characteristic.
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(12);
        assertEquals(ConnectionState.CONNECTED, sm.getState());
        synchronized (env) {
            // The order is: connecting, the discovered characteristic set, connected, and then the
            // successful descriptor write that switches notifications on.
            assertEquals("[CONNECTING, [10807], CONNECTED, notify true]", env.events.toString());
        }

        measurement.setValue(new byte[] {0x00, 72});
        // The app's own GATT callback is called directly, as the stack would on a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        idle(4);
        synchronized (env) {
            // Index 4 is the first entry after the four connection events.
            assertArrayEquals(new byte[] {0x00, 72}, (byte[]) env.events.get(4));
        }

        // disconnect alone does not reach DISCONNECTED. The simulated link drop completes it,
        // after which the GATT must be closed.
        sm.disconnect();
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(8);
        assertEquals(ConnectionState.DISCONNECTED, sm.getState());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
