package txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.BinaryEncoder;
import app.feature.DeviceType;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

/**
 * Response to op 0x0C, echoing the activity type that was set and the type it replaced.
 */
public class SetActivityTypePacket extends TxcpResponsePacket {

    private final static TagLogger log = new TagLogger("TXCPR_SetActivityTypePacket");

    private final DeviceType activityType;
    private final DeviceType previousType;

    /**
     * Private, so decode is the only way to build one, and both types are then known.
     */
    private SetActivityTypePacket(ResponseCode2 rspCode, DeviceType activityType, DeviceType previousType) {
        super(0x84, rspCode);
        this.activityType = activityType;
        this.previousType = previousType;
    }

    /**
     * Null when either type byte maps to no known type. This is logged rather than thrown.
     */
    @Nullable
    public static SetActivityTypePacket decode(ResponseCode2 rspCode, Decoder decoder) {

        // The set type comes first in the data, then the replaced one.
        int activityTypeCode = decoder.readUnsignedByte();
        int previousTypeCode = decoder.readUnsignedByte();

        DeviceType activityType = DeviceType.fromCode(activityTypeCode);
        DeviceType previousType = DeviceType.fromCode(previousTypeCode);
        // Both codes must map to a type. One unknown code drops the whole response.
        if (activityType == null || previousType == null) {
            log.error("decodeRsp invalid activityTypeCode", activityTypeCode, previousTypeCode);
            return null;
        }

        return new SetActivityTypePacket(rspCode, activityType, previousType);
    }

    /**
     * Two bytes: the op code 0x0C and the type code. The op code must match the 0x0C dispatch
     * case.
     */
    public static byte[] encodeRequest(@NonNull DeviceType activityType) {
        BinaryEncoder encoder = new BinaryEncoder();
        // The op code must stay 0x0C to match the response's dispatch.
        encoder.writeUint8(0x0C);
        // The type code is written as one byte.
        encoder.writeUint8(activityType.getCode());
        return encoder.toByteArray();
    }

    /**
     * @return the activity type that was set
     */
    @NonNull
    public DeviceType getActivityType() {
        return activityType;
    }

    /**
     * @return the activity type before the change
     */
    @NonNull
    public DeviceType getValue() {
        // Returns the replaced type, not the one that was set.
        return previousType;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityTypePacket [" + activityType + " was " + previousType + " " + getResponseCode() + "]";
    }
}
