/*
 * Checks the blob layer end to end. BlobCodec splits a byte array into numbered packets of bounded
 * size, each packet is decoded back into a BlobPacket, and a StdBlobReceiver reassembles them and
 * hands the whole blob to handleBlob. A second test feeds hand-built packets to show how the
 * receiver treats repeats, gaps and missing ids. It also shows how BlobCodec treats mixed ids, an
 * empty queue and a packet size too small for any payload.
 */
package blob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import collections.ArrayQueue;
import com.ralrevio.common.codecs.Decoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BlobTransferTest {

    /** Keeps each blob the receiver hands over. */
    private static class Receiver extends StdBlobReceiver {
        /**
         * Filled by handleBlob with one entry per completed blob, in order of completion; seqs
         * holds the sequence number passed with each.
         */
        final List<byte[]> blobs = new ArrayList<>();
        final List<Integer> seqs = new ArrayList<>();

        @Override
        protected String tag() {
            return "test";
        }

        @Override
        protected StdBlobResult handleBlob(int id, int seq, @NonNull BlobData data) {
            blobs.add(data.getData());
            seqs.add(seq);
            return StdBlobResult.OK;
        }
    }

    private static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) b[i] = (byte) (from + i);
        return b;
    }

    /** A blob split into packets, each decoded from its bytes, comes back whole at the receiver. */
    @Test
    public void encodedBlobIsReassembledByReceiver() {
        byte[] blob = bytes(0, 40);
        // Each packet starts with its opcode, the id 7 and its sequence number; inner packets
        // carry 0x01 and the last one 0x02.
        ArrayQueue<byte[]> packets = BlobCodec.encodeBlob(blob, 7, 0, 0x01, 0x02, 20);

        // 17 payload bytes per packet after the opcode, id and sequence bytes: 17 + 17 + 6.
        assertEquals(3, packets.size());
        assertArrayEquals(new byte[] {0x01, 7, 0}, Arrays.copyOf(packets.get(0), 3));
        assertArrayEquals(new byte[] {0x02, 7, 2, 34, 35, 36, 37, 38, 39}, packets.get(2));

        Receiver receiver = new Receiver();
        for (byte[] p : packets) {
            // Strips the opcode byte and tells the decoder whether this packet is the last one,
            // judged from that opcode.
            Decoder decoder = new Decoder(Arrays.copyOfRange(p, 1, p.length));
            assertTrue(receiver.addPacket(BlobCodec.decodeBlobPacket(decoder, true, p[0] == 0x02)));
        }
        assertEquals(1, receiver.blobs.size());
        assertArrayEquals(blob, receiver.blobs.get(0));
        // The sequence given to handleBlob is the last packet's, 2 here.
        assertEquals(Integer.valueOf(2), receiver.seqs.get(0));
    }

    /** Repeats are dropped, a gap restarts the blob, and packets that don't belong together give no blob. */
    @Test
    public void brokenTransfersAreRejected() {
        Receiver receiver = new Receiver();
        // A packet without an id is refused outright.
        assertFalse(receiver.addPacket(new BlobPacket(null, 0, true, bytes(0, 2))));

        receiver.addPacket(new BlobPacket(5, 0, false, bytes(0, 2)));
        // The repeated sequence 0 is dropped, so the blob is bytes 0 to 3 and not six bytes.
        receiver.addPacket(new BlobPacket(5, 0, false, bytes(0, 2)));
        receiver.addPacket(new BlobPacket(5, 1, true, bytes(2, 2)));
        assertArrayEquals(bytes(0, 4), receiver.blobs.get(0));

        receiver.addPacket(new BlobPacket(5, 0, false, bytes(10, 2)));
        // Sequence 2 right after 0 skips 1, so no blob is delivered.
        receiver.addPacket(new BlobPacket(5, 2, true, bytes(12, 2)));
        assertEquals(1, receiver.blobs.size());
        // A fresh sequence 0 starts the blob over, and bytes 20 to 23 arrive as the second blob.
        receiver.addPacket(new BlobPacket(5, 0, false, bytes(20, 2)));
        receiver.addPacket(new BlobPacket(5, 1, true, bytes(22, 2)));
        assertArrayEquals(bytes(20, 4), receiver.blobs.get(1));

        ArrayQueue<SequencedPacket> mixed = new ArrayQueue<>();
        mixed.add(new BlobPacket(1, 0, false, bytes(0, 1)));
        mixed.add(new BlobPacket(2, 1, true, bytes(1, 1)));
        // Ids 1 and 2 do not form one blob, so decoding yields null.
        assertNull(BlobCodec.decodeBlob(mixed));
        assertNull(BlobCodec.decodeBlob(new ArrayQueue<SequencedPacket>()));
        // A packet size of 3 leaves no room after the opcode, id and sequence bytes, so nothing is
        // encoded.
        assertEquals(0, BlobCodec.encodeBlob(bytes(0, 4), 7, 0, 1, 2, 3).size());
    }
}
