/*
 * Checks that WifiHelper turns a raw Wi-Fi allowed reply into one onAllowedChanged(true) call on a
 * listener added beforehand. The test builds the packet from bytes and passes it to processPacket,
 * then drains the main looper before comparing the collected values.
 */
package app.elterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.model.WifiListener;
import app.model.WifiNetworkInfo;
import app.model.WifiStatusInfo;
import app.sensor2.SensorPacketsTest;
import com.ralrevio.connector.packets.Packet;
import sensor.ant.ProductType;
import types.ConnectResult;
import types.ForgetResult;
import types.StartScanResult;
import types.StopScanResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiHelperTest {

    /** The device's Wi-Fi allowed reply (opcode 0x09) reaches an added listener. */
    @Test
    public void wifiAllowedReachesListener() {
        // SensorPacketsTest.host gives a host that always reports connected, with this product
        // type.
        WifiHelper helper = new WifiHelper(SensorPacketsTest.host(ProductType.GENERIC_BIKE_POWER));
        final List<Boolean> allowed = new ArrayList<>();
        // Only onAllowedChanged records anything; every other callback is empty, so other events
        // leave the list unchanged.
        helper.addListener(new WifiListener() {
            @Override public void onAllowedChanged(boolean a) { allowed.add(a); }
            @Override public void onConnectHiddenWifi(int requestId, String ssid, ConnectResult result) {}
            @Override public void onConnect(WifiNetworkInfo network, ConnectResult result) {}
            @Override public void onForget(WifiNetworkInfo network, ForgetResult result) {}
            @Override public void onStartWifiScan(StartScanResult result) {}
            @Override public void onStopWifiScan(StopScanResult result) {}
            @Override public void onUpdateWifiNetwork(WifiNetworkInfo network) {}
            @Override public void onWifiStatus(WifiStatusInfo status) {}
        });
        // The first payload byte is the reply opcode; the second, 1, is expected to reach the
        // listener as true.
        helper.processPacket(Packet.create(57368, new byte[] {0x09, 1}));
        // Queued main-looper tasks run here, so the list is read only after any delivery posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one value, true: a repeated delivery or a false fails the comparison.
        assertEquals(List.of(true), allowed);
    }
}
