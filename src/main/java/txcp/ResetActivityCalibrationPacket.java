/*
 * Builds the reset-calibration request for one activity type and decodes its response.
 * encodeRequest writes request code 0x17 and the type code. decodeResponse routes code 0x17
 * responses to decode, which reads one type byte and, when that code is unknown, logs it and
 * returns null.
 */
package txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.BinaryEncoder;
import app.feature.DeviceType;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class ResetActivityCalibrationPacket extends TxcpResponsePacket {

    private final static TagLogger log = new TagLogger("TXCPR_ResetActivityCalibrationPacket");

    private final DeviceType activityType;

    /**
     * The constructor is private so instances come only from decode, with a type already mapped
     * from its code.
     */
    private ResetActivityCalibrationPacket(ResponseCode2 rspCode, @NonNull DeviceType activityType) {
        super(0x81, rspCode);
        this.activityType = activityType;
    }

    @Nullable
    public static ResetActivityCalibrationPacket decode(ResponseCode2 rspCode, Decoder decoder) {

        int activityTypeCode = decoder.readUnsignedByte();
        DeviceType activityType = DeviceType.fromCode(activityTypeCode);
        if (activityType == null) {
            log.error("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }

        return new ResetActivityCalibrationPacket(rspCode, activityType);
    }

    public static byte[] encodeRequest(@NonNull DeviceType activityType) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x17);
        encoder.writeUint8(activityType.getCode());
        // The request is two bytes long; unlike the get and set calibration requests, no value or
        // data byte follows.
        return encoder.toByteArray();
    }

    public DeviceType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + getResponseCode() + "]";
    }

}
