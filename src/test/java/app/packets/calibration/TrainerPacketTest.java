/*
 * Checks SetModeResPacket's request encoding and how Packet.create under type 57349 decodes a
 * resistance reply, a reply without a value, and a response reporting an unsupported opcode.
 */
package app.packets.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ralrevio.connector.packets.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrainerPacketTest {

    /** Resistance mode: opcode 0x40 and (1 - level) * 16383 little-endian; the trainer's reply decodes back. */
    @Test
    public void resistanceModeIsEncodedAndItsReplyDecoded() {
        byte[] request = SetModeResPacket.encodeRequest(0.25f);
        // (1 - 0.25) * 16383 is 12287.25, which becomes 12287 = 0x2FFF, sent low byte first after
        // opcode 0x40.
        assertArrayEquals(new byte[] {0x40, (byte) 0xFF, 0x2F}, request);

        SetModeResPacket reply = (SetModeResPacket) Packet.create(57349, request);
        assertEquals(0.25, reply.getResistance(), 1e-4);
        assertEquals(TrainerResponsePacket.ResponseCode2.SUCCESS, reply.getResponseCode2());

        // A bare opcode still decodes, but it reports no resistance.
        assertFalse(((SetModeResPacket) Packet.create(57349, new byte[] {0x40})).hasResistance());
        // response (0x01) to 0x40 with "opcode not supported" (2)
        assertNull(Packet.create(57349, new byte[] {0x01, 0x40, 0x02}));
    }
}
