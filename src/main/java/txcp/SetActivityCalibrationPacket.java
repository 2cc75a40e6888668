/*
 * Builds the set-calibration request and decodes its response. encodeRequest writes request code
 * 0x16, the type code, a value byte and 1 to 15 data bytes. decodeResponse routes code 0x16
 * responses to decode, which reads a type byte and a value byte and, when the type code is
 * unknown, logs it and returns null.
 */
package txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.BinaryEncoder;
import app.feature.DeviceType;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class SetActivityCalibrationPacket extends TxcpResponsePacket {

    private final static TagLogger log = new TagLogger("TXCPR_SetActivityCalibrationPacket");

    @NonNull
    private final DeviceType activityType;

    private final int value;

    private SetActivityCalibrationPacket(ResponseCode2 rspCode, @NonNull DeviceType activityType, int value) {
        super(0x83, rspCode);
        this.activityType = activityType;
        this.value = value;
    }

    @Nullable
    public static SetActivityCalibrationPacket decode(ResponseCode2 rspCode, Decoder decoder) {

        int activityTypeCode = decoder.readUnsignedByte();
        DeviceType activityType = DeviceType.fromCode(activityTypeCode);
        if (activityType == null) {
            log.error("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }

        // Unlike the get response, no data bytes are read back, whatever the response code.
        int value = decoder.readUnsignedByte();

        return new SetActivityCalibrationPacket(rspCode, activityType, value);
    }

    public static byte[] encodeRequest(@NonNull DeviceType activityType, int value, @NonNull byte[] data) {

        // The length check runs before any encoding, so an empty or over-long array throws
        // IllegalArgumentException and nothing is built. A 15-byte array yields an 18-byte
        // request.
        if ((data.length < 1) || (data.length > 15)) {
            throw new IllegalArgumentException(
                    "TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
        }

        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x16);
        encoder.writeUint8(activityType.getCode());
        encoder.writeUint8(value);
        encoder.writeBytes(data);
        return encoder.toByteArray();
    }

    @NonNull
    public DeviceType getActivityType() {
        return activityType;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityCalibrationPacket [" + activityType + " " + value + " " + getResponseCode() + "]";
    }

}
