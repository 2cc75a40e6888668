/*
 * Builds the request for the sensor mode and decodes the replies that PpmPacket routes here under
 * commands 76 or 79 with sub-command 241. A further selector byte picks either a get reply
 * carrying the mode or one of three set replies. In a set reply, the mode is fixed by the selector
 * rather than read from the frame.
 */
package ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.BinaryEncoder;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;
import sensor.pedal.SensorTypeNames;

public class SensorModeCodec {

    @Nullable
    public static PpmPacket decode(@NonNull Decoder decoder, boolean enabled) {
        if (decoder.remaining() != 5) {
            Logger.error("PPM_SensorModeCodec", "decode invalid packet");
            return null;
        }

        // Selector 0 is the get reply, and 1, 2 and 3 are set replies mapped to modes 2, 1 and 0
        // respectively. Unknown selectors return null without logging.
        switch (decoder.readUnsignedByte()) {
            case 0x00:

                int mode = decoder.readUnsignedByte();

                return new SensorModeGetRsp(enabled, mode);

            case 0x01:
                int statusA = decoder.readUnsignedByte();
                // For command 76 (enabled true) the received status is replaced by 0, which
                // CalibErrorCodes prints as NO_ERROR; the same rule holds in the next two
                // branches.
                if (enabled) statusA = 0;
                return new SensorModeSetRsp(statusA, 2);

            case 0x02:
                int statusB = decoder.readUnsignedByte();
                if (enabled) statusB = 0;
                return new SensorModeSetRsp(statusB, 1);

            case 0x03:
                int statusD = decoder.readUnsignedByte();
                if (enabled) statusD = 0;
                return new SensorModeSetRsp(statusD, 0);

            default:
                return null;

        }
    }

    @NonNull
    public static byte[] encodeGetModeCommand() {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x01); //page
        encoder.writeUint8(74);
        encoder.writeUint8(241);
        encoder.writeUint8(0);
        encoder.writeUint8(255);
        encoder.writeUint8(255);
        encoder.writeUint8(255);
        encoder.writeUint8(255);
        return encoder.toByteArray();
    }


    public static class SensorModeGetRsp extends PpmPacket {
        private final boolean enabled;
        private final int mode;

        protected SensorModeGetRsp(boolean enabled, int mode) {
            super(292);
            this.enabled = enabled;
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }

        @Override
        public String toString() {
            return "PPM_SensorModeCodec.GetRsp ["
                    + enabled
                    + " " + SensorTypeNames.describeSensorType(mode)
                    + "]";
        }
    }

    /**
     * status is a calibration error code and mode is the value fixed by the selector; here,
     * toString is the only code that reads either.
     */
    public static class SensorModeSetRsp extends PpmPacket {
        private final int status;
        private final int mode;

        public SensorModeSetRsp(int status, int mode) {
            super(293);
            this.status = status;
            this.mode = mode;
        }

        @Override
        public String toString() {
            return "PPM_SensorModeCodec.SetRsp ["
                    + CalibErrorCodes.errorName(status)
                    + " " + SensorTypeNames.describeSensorType(mode)
                    + "]";
        }
    }
}
