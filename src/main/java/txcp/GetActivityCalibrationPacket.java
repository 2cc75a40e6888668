/*
 * Builds the request that reads one activity type's calibration and decodes the matching response.
 * encodeRequest writes request code 0x15, the type code and a value byte.
 * TxcpResponsePacket.decodeResponse routes responses to code 0x15 into decode, which reads a type
 * byte and a value byte, plus the remaining bytes as data only on success. An unknown type code
 * makes decode log the code and return null rather than throw.
 */
package txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.BinaryEncoder;
import app.feature.DeviceType;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class GetActivityCalibrationPacket extends TxcpResponsePacket {

    private final static TagLogger log = new TagLogger("TXCPR_GetActivityCalibrationPacket");

    @NonNull
    private final DeviceType activityType;

    private final int value;

    @Nullable
    private final byte[] data;

    /**
     * The constructor is private so instances come only from decode, which has already mapped the
     * type code.
     */
    private GetActivityCalibrationPacket(ResponseCode2 rspCode, @NonNull DeviceType activityType, int value, @Nullable byte[] data) {
        super(0x7B, rspCode);
        this.activityType = activityType;
        this.value = value;
        this.data = data;
    }

    @Nullable
    public static GetActivityCalibrationPacket decode(ResponseCode2 rspCode, Decoder decoder) {

        int activityTypeCode = decoder.readUnsignedByte();
        DeviceType activityType = DeviceType.fromCode(activityTypeCode);
        if (activityType == null) {
            log.error("decode invalid activityTypeCode", activityTypeCode);
            return null;
        }

        int value = decoder.readUnsignedByte();
        // On failure the remaining bytes are left unread and data stays null, so getData returns
        // null for every non-success response code.
        byte[] data = (rspCode.isSuccess()) ? decoder.readRemainingBytes() : null;

        return new GetActivityCalibrationPacket(rspCode, activityType, value, data);
    }

    public static byte[] encodeRequest(@NonNull DeviceType activityType, int value) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x15);
        encoder.writeUint8(activityType.getCode());
        encoder.writeUint8(value);
        return encoder.toByteArray();
    }

    @NonNull
    public DeviceType getActivityType() {
        return activityType;
    }

    public int getValue() {
        return value;
    }

    @Nullable
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + value + " " + Arrays.toString(data) + " " + getResponseCode() + "]";
    }

}
