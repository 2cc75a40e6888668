/*
 * Decodes the crank-length reply (command 220 on page 0x01) into a CrankLengthGetRsp that carries
 * the length in millimetres.
 */
package ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

public class CrankLengthCodec {

    @Nullable
    public static PpmPacket decode(@NonNull Decoder decoder) {
        // Six bytes remain after the page and command bytes have been read; any other count
        // returns null.
        if (decoder.remaining() != 6) {
            Logger.error("PPM_CrankLengthCodec", "decode invalid packet");
            return null;
        }

        // The first five payload bytes are read only to move the decoder on to the last byte.
        decoder.readUnsignedByte();
        decoder.readUnsignedByte();
        decoder.readUnsignedByte();
        decoder.readUnsignedByte();
        decoder.readUnsignedByte();

        // the last byte holds the crank length in tenths of a millimetre, offset by 1600
        int crankLengthMm = decoder.readUnsignedByte();
        crankLengthMm += 1600;

        // Dividing by 10.0 gives millimetres: a raw byte of 125 becomes 1725 tenths, which is
        // 172.5 mm, so the byte range 0 to 255 covers 160.0 to 185.5 mm.
        final double crankLengthMmDouble = crankLengthMm / 10.0;

        return new CrankLengthGetRsp(crankLengthMmDouble);
    }

    public static class CrankLengthGetRsp extends PpmPacket {
        private final double crankLengthMm;

        protected CrankLengthGetRsp(double crankLengthMm) {
            super(294);
            this.crankLengthMm = crankLengthMm;
        }

        public double getCrankLengthMm() {
            return crankLengthMm;
        }

        @Override
        public String toString() {
            return "PPM_CrankLengthCodec.GetRsp [" + crankLengthMm + "mm]";
        }
    }
}
