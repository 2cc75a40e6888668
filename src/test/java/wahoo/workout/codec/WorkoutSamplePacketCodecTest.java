package wahoo.workout.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.GzipCodec;
import blob.DecodedBlob;
import collections.ArrayQueue;
import wahoo.workout.codec.WorkoutSamplePacketCodec.SampleRsp;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkoutSamplePacketCodecTest {

    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /** Gzipped, delta-coded samples: each is one sample period later and keeps the values it does not replace. */
    @Test
    public void compressedSamplesAreDecodedInTurn() throws IOException {
        // [heart rate, power], [nothing new], [cadence]
        byte[] raw = bytes(2, 4, 0x80, 19, 0x00, 0x80, 0, 1, 3, 0x5A);
        // Samples start from 55000 ms and the period of 5 is in seconds, so they fall at 60000,
        // 65000 and 70000 ms. The last flag says the blob is gzipped.
        ArrayQueue<SampleRsp> samples = WorkoutSamplePacketCodec.decodeSamples(
                new DecodedBlob(null, GzipCodec.compress(raw)), new SampleRsp(55000), 5, true);

        assertEquals(3, samples.size());
        assertEquals(60000, samples.get(0).getRelTimeMs());
        assertEquals(70000, samples.get(2).getRelTimeMs());
        // Sample 1 brings nothing new but keeps heart rate and power, so it has 2 values; sample 2
        // adds cadence, giving 3.
        assertTrue(samples.get(1).toString().endsWith("values=2]"));
        assertTrue(samples.get(2).toString().endsWith("values=3]"));

        // a value cut short, and data that is not gzip, give no samples at all
        assertNull(WorkoutSamplePacketCodec.decodeSamples(new DecodedBlob(null, bytes(1, 6, 0x01)), new SampleRsp(0), 1, false));
        // With the gzip flag set, bytes that are not gzip give null, not a partial queue.
        assertNull(WorkoutSamplePacketCodec.decodeSamples(new DecodedBlob(null, raw), new SampleRsp(0), 1, true));
    }
}
