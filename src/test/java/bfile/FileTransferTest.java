/*
 * Streams bytes 100 to 4599 of a 6000-byte temporary file through a FileEncoder subclass that
 * captures packets instead of sending them, then rebuilds that range on the test side. Each
 * captured packet is decoded as a FileDataPacket and queued. A packet marked last closes a chunk,
 * whose blob is gzip-decompressed and appended to the output.
 */
package bfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.codec.GzipCodec;
import blob.BlobCodec;
import collections.ArrayQueue;
import com.ralrevio.common.codecs.Decoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileTransferTest {

    /** Collects what the encoder sends to the head unit. */
    static class Sender extends FileEncoder {
        final List<byte[]> packets = new ArrayList<>();
        Integer result;
        /**
         * Id 9 given here must come back on every decoded packet.
         */
        Sender(File f, long offset, long size) throws Exception { super("test", 9, f, offset, size, 128, true); }
        /**
         * Captures each payload in send order; the index and sequence arguments are not kept.
         */
        @Override protected synchronized void sendPacket(byte[] data, int index, int seq) { packets.add(data); }
        @Override protected void onFinished(int r) { result = r; }
    }

    /**
     * A byte range of a file is streamed as gzipped chunks of data packets; each packet decodes as a
     * file data packet and each chunk reassembles to the bytes read.
     */
    @Test
    public void fileRangeIsStreamedAndReassembled() throws Exception {
        byte[] content = new byte[6000];
        // The pattern shifts every 300 bytes, so a chunk placed at the wrong offset would fail the
        // final comparison.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i % 7 + i / 300);
        File file = File.createTempFile("route", ".fit");
        Files.write(file.toPath(), content);

        // Offset 100 and size 4500 select bytes 100 through 4599.
        Sender sender = new Sender(file, 100, 4500);
        sender.start();
        // Waits up to 100 rounds of 20 ms, idling the main looper each time so that work posted
        // there runs.
        for (int i = 0; i < 100 && sender.result == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 0 is the result code expected for a completed transfer.
        assertEquals(Integer.valueOf(0), sender.result);

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        ArrayQueue<FileDataCodec.FileDataPacket> chunk = new ArrayQueue<>();
        for (byte[] p : sender.packets) {
            FileDataCodec.FileDataPacket packet = (FileDataCodec.FileDataPacket) FilePacket.decodePacket(new Decoder(p));
            assertEquals(Integer.valueOf(9), packet.getId());
            chunk.add(packet);
            if (packet.isLast()) {
                received.write(GzipCodec.decompress(BlobCodec.decodeBlob(chunk).getData()));
                chunk = new ArrayQueue<>();
            }
        }
        // An empty queue means the final packet closed its chunk, so no packets were left over.
        assertEquals(0, chunk.size());
        assertArrayEquals(Arrays.copyOfRange(content, 100, 4600), received.toByteArray());
    }
}
