/*
 * Decodes the response to request code 0x0B, the code getCode returns, into the device's activity
 * type. decode reads a single type byte. When DeviceType.fromCode does not recognise it, decode
 * logs the code and returns null, which decodeResponse passes on to its caller.
 */
package txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.feature.DeviceType;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class GetActivityTypePacket extends TxcpResponsePacket {

    private final static TagLogger log = new TagLogger("TXCPR_GetActivityTypePacket");

    private final DeviceType activityType;

    private GetActivityTypePacket(ResponseCode2 rspCode, DeviceType activityType) {
        super(0x7C, rspCode);
        this.activityType = activityType;
    }

    public static byte getCode() {
        return 0x0B;
    }

    @Nullable
    public static GetActivityTypePacket decode(ResponseCode2 rspCode, Decoder decoder) {

        int activityTypeCode = decoder.readUnsignedByte();

        DeviceType activityType = DeviceType.fromCode(activityTypeCode);
        if (activityType == null) {
            log.error("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }

        return new GetActivityTypePacket(rspCode, activityType);
    }

    @NonNull
    public DeviceType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityTypePacket [" + activityType + " " + getResponseCode() + "]";
    }

}
