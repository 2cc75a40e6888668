/*
 * Compresses and decompresses whole byte arrays in gzip format in memory.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipCodec {

    public static byte[] compress(byte[] data) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The block must close before toByteArray: closing finishes the stream and writes the gzip
        // trailer, which the output would otherwise lack.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    /**
     * @return the compressed data, or defaultValue if compression fails
     */
    public static byte[] compressOrDefault(byte[] data, byte[] defaultValue) {
        try {
            return compress(data);
        } catch (IOException e) {
            // Only IOException is caught; other exceptions still propagate.
            return defaultValue;
        }
    }

    public static byte[] decompress(byte[] data) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            final byte[] buf = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until read returns -1 at the end of the data.
            while ((n = gz.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
        }
        return bos.toByteArray();
    }
}
