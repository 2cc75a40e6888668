/*
 * Checks the firmware update control point codec: requests encode to their op code bytes, and
 * Packet.create turns response bytes into the packet class for the request they answer, or into
 * null.
 */
package dfu.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.dfu.packet.Dfu4cpPacket;
import com.ralrevio.connector.packets.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DfuResponseTest {

    /**
     * Narrows each int to a byte, so values above 127 such as 0xFF can be written without casts.
     */
    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /**
     * Firmware update: the control point's requests encode to their op codes and its responses
     * (0x10, request op code, result) decode to the matching packet and result.
     */
    @Test
    public void controlPointRequestsAndResponses() {
        assertArrayEquals(bytes(1, 4), StartDfuPacket.encode(Dfu4cpPacket.RequestOpCodeType.REQ_OP_CODE_APP));
        assertArrayEquals(bytes(2, 1), InitDfuParamsPacket.encode((byte) 1));

        // The second byte picks the packet class and the third gives the result: 1 is success, 5
        // is CRC_ERROR and 0xFF is UNSPECIFIED_ERROR.
        StartDfuPacket start = (StartDfuPacket) Packet.create(5425, bytes(0x10, 1, 1));
        assertTrue(start.isSuccess());
        ValidateFirmwarePacket validate = (ValidateFirmwarePacket) Packet.create(5425, bytes(0x10, ValidateFirmwarePacket.encode(), 5));
        assertEquals(ResponsePacket.ResponseCode.CRC_ERROR, validate.getRspCode());
        assertFalse(validate.isSuccess());
        assertEquals(ResponsePacket.ResponseCode.UNSPECIFIED_ERROR,
                ((ReceiveFirmwareImagePacket) Packet.create(5425, bytes(0x10, 3, 0xFF))).getRspCode());
        // The four bytes after the result are read low byte first, so 0 + 0*256 + 1*65536 + 0 =
        // 65536.
        assertTrue(Packet.create(5425, bytes(0x10, 7, 1, 0x00, 0x00, 0x01, 0x00)).toString().contains("=65536,"));

        // An op code with no response class, or a first byte other than 0x10, gives null.
        assertNull(Packet.create(5425, bytes(0x10, 5, 1)));
        assertNull(Packet.create(5425, bytes(0x11, 1, 2)));
    }
}
