/*
 * Drives the channel handlers of AntDeviceDiscovery and DeviceChannelManager with hand-built
 * message parcels under Robolectric, without a radio. Listener calls are posted to a main-looper
 * Handler, so each check follows idle(). broadcast builds a 0x4E data message whose last byte is
 * the given RSSI. event builds a 0x40 channel event whose third byte is the given code.
 */
package ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sensor.ant.AntSensorType;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AntChannelTest {

    /** A broadcast from device 0x1234 (type 120, transmission type 1) with extended channel id and RSSI. */
    private static AntMessageParcel broadcast(int rssi) {
        // Only the final byte varies between calls, so -60 and -58 must come back unchanged as
        // RSSI updates from one device.
        return new AntMessageParcel(0x4E, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 72, (byte) 0xC0, 0x34, 0x12, 120, 1, 0x20, (byte) rssi});
    }

    private static AntMessageParcel event(int code) {
        // The tests use code 0x07, after which discovery reports the strap as new and the channel
        // reports CLOSED, and code 0x08, after which the channel reports SEARCHING.
        return new AntMessageParcel(0x40, new byte[] {0, 1, (byte) code});
    }

    /**
     * Nothing reaches the recording lists until the main looper is idled, because every listener
     * call is posted to it.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The discovery channel reports each heart rate strap once, and its RSSI every time; after the
     * channel closes the strap is reported as new again. Messages without a channel id are dropped.
     */
    @Test
    public void discoveryReportsEachDeviceOnce() {
        final List<String> found = new ArrayList<>();
        AntDeviceDiscovery discovery = AntDeviceDiscovery.forAntPlus(new AntDeviceDiscovery.DeviceListener() {
            // Records type, id and transmission type, so device 0x1234 appears in decimal as 4660.
            @Override public void onDeviceFound(AntSensorType t, int id, int tt, boolean noRssi) { found.add(t + ":" + id + ":" + tt); }
            @Override public void onRssiUpdate(AntSensorType t, int id, int tt, int rssi) { found.add("rssi " + rssi); }
        }, 0, new Handler(Looper.getMainLooper()));

        discovery.channelHandler.a(MessageFromAntType.BROADCAST_DATA, broadcast(-60));
        discovery.channelHandler.a(MessageFromAntType.BROADCAST_DATA, broadcast(-58));
        // A nine-byte broadcast has no channel id, so it must add nothing to the list.
        discovery.channelHandler.a(MessageFromAntType.BROADCAST_DATA, new AntMessageParcel(0x4E, new byte[9]));
        idle();
        // The first broadcast gives one found entry. Both RSSI values then follow in arrival
        // order, and a second broadcast from the same strap does not produce another found entry.
        assertEquals("[ANTPLUS_HEART_RATE:4660:1, rssi -60, rssi -58]", found.toString());

        // After this event the strap is forgotten, so the next broadcast lands at index 3 as a new
        // find rather than an RSSI update.
        discovery.channelHandler.a(MessageFromAntType.CHANNEL_EVENT, event(0x07));
        idle();
        discovery.channelHandler.a(MessageFromAntType.BROADCAST_DATA, broadcast(-70));
        idle();
        assertEquals("ANTPLUS_HEART_RATE:4660:1", found.get(3));
    }

    /**
     * A sensor channel tracks on data, goes back to searching when the sensor drops out and closes
     * with the channel; without the ANT radio service no channel is acquired.
     */
    @Test
    public void deviceChannelFollowsChannelEvents() {
        final List<Object> seen = new ArrayList<>();
        DeviceChannelManager channel = new DeviceChannelManager(ChannelConfig.forAntPlus(0), new DeviceChannelManager.Listener() {
            @Override public void onRssi(int dbm) { seen.add(dbm); }
            // Only byte 7 of the data is kept, which the expected list shows as 72.
            @Override public void onData(byte[] data) { seen.add(data[7]); }
            @Override public void onDeviceStateChanged(DeviceState s) { seen.add(s); }
            @Override public void onAckResult(Object id, boolean ok) { seen.add(ok); }
        }, "HR", new Handler(Looper.getMainLooper()));

        // No channel is acquired without the ANT radio service, yet the handler still processes
        // the messages fed to it below.
        assertFalse(channel.requestAccess(RuntimeEnvironment.getApplication()));
        channel.channelHandler.a(MessageFromAntType.BROADCAST_DATA, broadcast(-60));
        idle();
        assertEquals(DeviceState.TRACKING, channel.getDeviceState());
        channel.channelHandler.a(MessageFromAntType.CHANNEL_EVENT, event(0x08));
        idle();
        channel.channelHandler.a(MessageFromAntType.CHANNEL_EVENT, event(0x07));
        idle();
        // The broadcast gives TRACKING, then its data, then its RSSI. The two events that follow
        // give SEARCHING and CLOSED.
        assertEquals("[TRACKING, 72, -60, SEARCHING, CLOSED]", seen.toString());
        // Acknowledged sends are refused when the channel is not connected, as here after it has
        // closed.
        assertEquals(DeviceChannelManager.SendResult.FAIL_NOT_CONNECTED, channel.sendAcknowledgedData("cmd", new byte[8]));
    }
}
