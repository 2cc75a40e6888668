/*
 * Decodes the manual-zero reply, sent as command 172 or 175 on page 0x01, into a ManualZeroRsp
 * holding a status code and two raw 16-bit values. PpmPacket passes enabled as true for 172.
 * ManualZeroRsp compares by value over all three fields, so two replies with the same readings are
 * equal and hash alike.
 */
package ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;
import sensor.pedal.SensorConfig;

public class ManualZeroCodec {

    @Nullable
    public static ManualZeroRsp decode(@NonNull Decoder decoder, boolean enabled) {
        // Six bytes remain after the page and command bytes; any other count is logged and returns
        // null.
        if (decoder.remaining() != 6) {
            Logger.error("PPM_ManualZeroCodec", "decode invalid packet");
            return null;
        }

        decoder.readUnsignedByte();
        int improveStatus = decoder.readUnsignedByte();
        // For command 172 the status byte is ignored and 0 is stored, which CalibErrorCodes names
        // NO_ERROR. For 175 the received byte is kept.
        int status = enabled ? 0 : improveStatus;
        // Both values stay raw unsigned integers from 0 to 65535; no scaling or 0xFFFF check is
        // applied here.
        int rawRadians = decoder.readUnsignedShort();
        int vector = decoder.readUnsignedShort();

        return new ManualZeroRsp(status, rawRadians, vector);
    }

    public static class ManualZeroRsp extends PpmPacket implements SensorConfig {
        private final int status;
        private final int radians;
        private final int tangent;

        public ManualZeroRsp(int status, int radians, int tangent) {
            super(285);
            this.status = status;
            this.radians = radians;
            this.tangent = tangent;
        }

        @Override // Object
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ManualZeroRsp that = (ManualZeroRsp) o;
            if (status != that.status) return false;
            if (radians != that.radians) return false;
            return tangent == that.tangent;
        }

        @Override // Object
        public int hashCode() {
            int result = status;
            result = 31 * result + radians;
            result = 31 * result + tangent;
            return result;
        }

        @Override // Object
        public String toString() {
            return "PPM_ManualZeroCodec.Rsp [ "
                    + CalibErrorCodes.errorName(status)
                    + " rad=" + radians
                    + " tan=" + tangent
                    + "]";
        }
    }
}
