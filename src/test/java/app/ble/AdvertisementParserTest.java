/*
 * Checks how AdvertisementParser.deviceTypeFromUuids turns advertised 16-bit service ids, expanded
 * onto the Bluetooth base UUID, into a DeviceType. It covers the priority between services and a
 * list with no known service.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import app.connection.DeviceType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdvertisementParserTest {

    private static DeviceType typeOf(String... shortUuids) {
        List<ParcelUuid> uuids = new ArrayList<>();
        for (String s : shortUuids) {
            // Each four-digit id is widened onto the Bluetooth base UUID; for example, 180d
            // becomes 0000180d-0000-1000-8000-00805f9b34fb.
            uuids.add(ParcelUuid.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb"));
        }
        return AdvertisementParser.deviceTypeFromUuids(uuids);
    }

    /** A scanned device is typed by its advertised GATT services, heart rate before speed/cadence. */
    @Test
    public void advertisedServicesGiveTheDeviceType() {
        // Heart rate wins even when listed last, after speed/cadence and an unmatched service.
        assertEquals(DeviceType.HEARTRATE, typeOf("180f", "1816", "180d"));
        assertEquals(DeviceType.BIKE_SPEED_CADENCE, typeOf("1816"));
        assertEquals(DeviceType.BIKE_POWER, typeOf("1818"));
        assertEquals(DeviceType.FITNESS_EQUIP, typeOf("1826"));
        // A list with no known service yields null rather than a default type.
        assertNull(typeOf("180f"));
    }
}
