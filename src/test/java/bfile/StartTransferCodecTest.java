/*
 * Checks the start-transfer exchange. A pull request is encoded into packets. Those packets are
 * decoded back into blob packets and reassembled, so the body's flags, path and offset can be read
 * at fixed positions. Raw reply bytes are then decoded through FilePacket into StartTransferRsp
 * values.
 */
package bfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blob.BlobCodec;
import blob.BlobPacket;
import collections.ArrayQueue;
import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StartTransferCodecTest {

    /**
     * Casts each int to a byte, so values above 127 keep only their low eight bits.
     */
    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /**
     * A pull request carries its flags, path and offset across packets; the head unit's reply gives
     * the result, size, zip and compression, and replies without custom data or with unknown codes
     * still decode.
     */
    @Test
    public void startTransferRequestAndReply() {
        List<byte[]> packets = StartTransferCodec.encodeRequest(5, "/routes/a.fit", 1024, StartTransferCodec.Mode.PULL, true, 12);
        ArrayQueue<BlobPacket> blob = new ArrayQueue<>();
        for (byte[] p : packets) {
            // The first byte is the packet's opcode and is cut off before decoding; an opcode of 7
            // marks the final packet of the blob.
            blob.add(BlobCodec.decodeBlobPacket(new Decoder(Arrays.copyOfRange(p, 1, p.length)), true, p[0] == 7));
            // FilePacket decodes none of the request packets, so each gives null.
            assertNull(FilePacket.decodePacket(new Decoder(p)));
        }
        byte[] body = BlobCodec.decodeBlob(blob).getData();
        assertArrayEquals(bytes(0, 0x03), Arrays.copyOf(body, 2));
        assertEquals("/routes/a.fit", new String(body, 2, 13));
        // A zero byte after the 13-byte path, then the offset 1024 (0x400) as 00 04 00 00, low
        // byte first.
        assertArrayEquals(bytes(0, 0, 4, 0, 0), Arrays.copyOfRange(body, 15, 20));

        StartTransferCodec.StartTransferRsp rsp = (StartTransferCodec.StartTransferRsp)
                FilePacket.decodePacket(new Decoder(bytes(8, 5, 0, 0, 1, 0x03, 0, 0x10, 0x27, 0, 0)));
        assertEquals(StartTransferCodec.Result.SUCCESS, rsp.getResult());
        // Size 10000 is 0x2710, carried in the reply as 0x10 0x27, low byte first.
        assertEquals(10000, rsp.getSize());
        assertTrue(rsp.isZipped());
        assertTrue(rsp.isCompressed());

        rsp = (StartTransferCodec.StartTransferRsp) FilePacket.decodePacket(new Decoder(bytes(8, 5, 0, 0, 0, 0x05, 0x42, 0, 0, 0, 0)));
        assertEquals(StartTransferCodec.Result.UNSPECIFIED_ERROR, rsp.getResult());
        assertFalse(rsp.isZipped());
        assertFalse(rsp.isCompressed());
        // A four-byte reply that stops after its header still decodes, to a response whose result
        // is null.
        assertNull(((StartTransferCodec.StartTransferRsp) FilePacket.decodePacket(new Decoder(bytes(8, 5, 0, 0)))).getResult());
    }
}
