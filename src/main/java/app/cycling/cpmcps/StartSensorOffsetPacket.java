/*
 * Parses the response to starting sensor offset compensation. The number of bytes left chooses the
 * layout, and -1 marks each field that layout does not carry. Every branch assigns all three final
 * fields exactly once.
 */
package app.cycling.cpmcps;

import com.ralrevio.common.codecs.Decoder;

import app.feature.Marker;

public class StartSensorOffsetPacket extends ResponsePacket implements Marker {

    private final int strainTicks;
    private final int temperatureDegC;
    private final int sensorStatus;

    public StartSensorOffsetPacket(int rspCode, Decoder decoder) {
        super(0x5B, rspCode);

        // Exactly four remaining bytes select the short form; any other count is read as the
        // longer form, which begins with a 16-bit sensor status.
        if (decoder.remaining() == 4) {
            // Short form: one skipped byte, then strain ticks and temperature
            decoder.readUnsignedByte();
            this.strainTicks = decoder.readUnsignedShort();
            this.temperatureDegC = decoder.readUnsignedByte();

            // The short form has no status field.
            this.sensorStatus = -1;
        } else {
            this.sensorStatus = decoder.readUnsignedShort();

            // If only the status was present, strain and temperature stay -1.
            if (decoder.remaining() > 0) {
                int manufacturerId = decoder.readUnsignedShort();

                // One byte between the manufacturer id and the strain data is skipped.
                decoder.readUnsignedByte();
                // Strain and temperature are only read for these manufacturer ids
                switch (manufacturerId) {
                    case 508:
                    case 442:
                        this.strainTicks = decoder.readUnsignedShort();
                        this.temperatureDegC = decoder.readUnsignedByte();
                        break;
                    default:
                        this.strainTicks = -1;
                        this.temperatureDegC = -1;
                        break;
                }
            } else {
                this.strainTicks = -1;
                this.temperatureDegC = -1;
            }
        }
    }

    @Override
    public String toString() {
        return "CPMCPSR_StartSensorOffsetPacket [strainTicks=" + strainTicks + ", temperatureDegC=" + temperatureDegC + ", getRspCode()=" + getRspCode() + "]";
    }

}
