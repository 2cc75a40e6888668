/*
 * Decodes the reply to bike configuration op codes 1 and 2 into a brake location and shift type,
 * and builds the two-byte configuration requests. The constructor gets a decoder already past the
 * op code and response code. It reads a presence bitfield, then reads a shift-type byte only when
 * bit 0 says one follows. The numeric fields fall back to 255 when absent.
 */
package app.bike.control;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.data_types.CruxBikeGearCfg;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeBrakeLocation;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeShiftingCfgType;

import app.codec.BinaryEncoder;
import app.logging.Logger;

public class BikeConfigResponsePacket extends BikeResponsePacket {

    private final int opCode;
    private final int brakeLocation;
    private final int shiftType;
    private final CruxBikeGearCfg frontGear;
    private final CruxBikeGearCfg rearGear;

    protected BikeConfigResponsePacket(int opCode, int responseCode, Decoder decoder) {
        super(307, responseCode);
        this.opCode = opCode;

        // A reply with nothing after the response code logs the response code's name, leaves both
        // numeric fields at 255 and leaves both gear configs null.
        if (decoder.remaining() == 0) {
            Logger.warn("BCPR_BikeConfigPacket", "no config data with response code: " + describeResponseCode(responseCode));
            brakeLocation = 255;
            shiftType = 255;
            rearGear = frontGear = null;
            return;
        }

        final int bitField = decoder.readUnsignedByte();

        final boolean shiftCfgTypeExists =          ((bitField & 0x01) > 0);
        final boolean frontGearCfgExists =          ((bitField & 0x02) > 0);
        final boolean rearGearCfgExists =           ((bitField & 0x04) > 0);
        // Bit 7 decides the brake location: clear gives 1 and set gives 0, so once a bitfield is
        // present there is no 255 value. Example: bitField 0x81 yields brakeLocation 0 and reads
        // one shift-type byte; 0x00 yields brakeLocation 1 and shiftType 255.
        final boolean rearBrakeRightExistsAndFalse = ((bitField & 0x80) <= 0);

        brakeLocation = rearBrakeRightExistsAndFalse ? 1 : 0;

        if (shiftCfgTypeExists)
            shiftType = decoder.readUnsignedByte();
        else
            shiftType = 255;

        frontGear = frontGearCfgExists ? null : null;
        rearGear = rearGearCfgExists ? null : null;
    }

    /**
     * Each request is op code byte 1 followed by a subtype byte; the four encoders differ only in
     * that byte (0, 2, 4 or 1).
     */
    public final static byte[] encodeSubType0Request() {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(1);
        encoder.writeClampedByte(0);
        return encoder.toByteArray();
    }

    public final static byte[] encodeSubType2Request() {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(1);
        encoder.writeClampedByte(2);
        return encoder.toByteArray();
    }

    public final static byte[] encodeSubType4Request() {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(1);
        encoder.writeClampedByte(4);
        return encoder.toByteArray();
    }

    public final static byte[] encodeSubType1Request() {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(1);
        encoder.writeClampedByte(1);
        return encoder.toByteArray();
    }

    public int getBrakeLocation() {
        return brakeLocation;
    }

    /**
     * Maps op code and outcome to an event number: op 1 gives 3 on success and 4 otherwise, op 2
     * gives 1 or 2, and any other op code is logged and gives 0.
     */
    public int getEventType() {
        switch (opCode) {
            case 1:
                return isSuccess() ? 3 : 4;
            case 2:
                return isSuccess() ? 1 : 2;
            default:
                Logger.info("BCPR_BikeConfigPacket", "getEventType invalid opCode");
                return 0;
        }
    }

    public CruxBikeGearCfg getFrontGear() {
        return frontGear;
    }

    public CruxBikeGearCfg getRearGear() {
        return rearGear;
    }

    public int getShiftType() {
        return shiftType;
    }

    @Override
    public String toString() {
        return "BCPR_BikeConfigPacket [" +
                "brakeLoc=" + CruxKickrBikeBrakeLocation.toString(brakeLocation) +
                " shiftType=" + CruxKickrBikeShiftingCfgType.toString(shiftType) +
                " frontGear=" + frontGear +
                " rearGear=" + rearGear +
                " opCode=" + opCode +
                "]";
    }
}
