/*
 * Checks that PioneerPedalMonitor, given a decoded power meter reply, reports the sensor mode to
 * an added PedalEventCallbacks listener through onChannelChanged with the monitor's own sensor
 * type. The writer stub accepts every write and reports a connected Pioneer product, so no real
 * channel is involved. The main looper is drained before the recorded text is compared.
 */
package app.pioneer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.feature.Telemetry;
import app.sensor2.SensorHelper;
import com.ralrevio.common.codecs.Decoder;
import ppm.PpmPacket;
import sensor.ant.AntSensorType;
import sensor.ant.ProductType;
import sensor.pedal.PedalEventCallbacks;
import sensor.pedal.PedalListener;
import sensor.pedal.SensorConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PioneerPedalMonitorTest {

    /** A sensor mode reply from the power meter reaches a listener the client added. */
    @Test
    public void sensorModeReplyReachesListener() {
        // The monitor is built for the left sensor type, which the final check expects to see
        // echoed in the recorded text.
        PioneerPedalMonitor monitor = new PioneerPedalMonitor(AntSensorType.ANT_PIONEER_PM_L, new SensorHelper.ByteWriter() {
            // write always reports success and findMatch returns null, so nothing is sent and no
            // telemetry match exists.
            @Override public boolean write(Object token, byte[] bytes) { return true; }
            @Override public void notifyCapability(Telemetry.DataType capability) {}
            @Override public ProductType getConnectionState() { return ProductType.PIONEER_PM; }
            @Override public boolean isConnected() { return true; }
            @Override public Telemetry findMatch(Telemetry.DataType dataType) { return null; }
        });
        // Each onChannelChanged call adds its type and channel as one string, so the final check
        // covers both the count and the content of the calls.
        final List<String> seen = new ArrayList<>();
        monitor.addListener(new PedalEventCallbacks() {
            @Override public void onStatusChanged(boolean isConnected, boolean isControllable) {}
            @Override public void onDataUpdated(AntSensorType t, long start, long timestamp, double left, double right, double balance, int cadence) {}
            @Override public void onSensorAttached(AntSensorType t, PedalListener listener) {}
            @Override public void onSensorDetached(AntSensorType t, int errorCode) {}
            @Override public void onSensorConfigured(AntSensorType t, SensorConfig config) {}
            @Override public void onChannelChanged(AntSensorType t, int channel) { seen.add(t + " mode " + channel); }
            @Override public void onCalibrationChanged(boolean calibrated) {}
            @Override public void onPowerChanged(AntSensorType t, double powerWatts) {}
            @Override public void onBatteryChanged(AntSensorType t, int batteryPercent) {}
        });

        // Raw reply bytes; the test expects them to decode to a sensor mode reply with mode 1.
        byte[] reply = {0x01, 0x4C, (byte) 0xF1, 0x00, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // Decoding happens in the test, so processPacket receives an already parsed PpmPacket.
        monitor.processPacket(PpmPacket.decodePacket(new Decoder(reply)));
        // Runs queued main-looper tasks, so a callback the monitor posted there has reached the
        // list.
        shadowOf(Looper.getMainLooper()).idle();

        // List.toString gives this text only for exactly one call carrying the left type and
        // channel 1.
        assertEquals("[ANT_PIONEER_PM_L mode 1]", seen.toString());
    }
}
