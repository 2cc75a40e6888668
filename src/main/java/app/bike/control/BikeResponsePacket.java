/*
 * Base for bike control responses: parseResponse reads an op code and a response code, then hands
 * the same decoder to the subclass for that op code, which reads any remaining payload.
 */
package app.bike.control;

import com.ralrevio.common.codecs.Decoder;

import app.logging.Logger;

public abstract class BikeResponsePacket extends BikeControlPacket {

    private final int responseCode;

    protected BikeResponsePacket(int type, int responseCode) {
        super(type);
        this.responseCode = responseCode;
    }

    public static BikeResponsePacket parseResponse(Decoder decoder) {
        final int opCode = decoder.readUnsignedByte();
        final int rspCode = decoder.readUnsignedByte();

        // Op codes 1 and 2 share the config reply and 3 is health data; anything else is logged
        // and yields null.
        switch (opCode) {
            case 1:
            case 2:
                return new BikeConfigResponsePacket(opCode, rspCode, decoder);
            case 3:
                return new GetHealthDataResponsePacket(rspCode, decoder);

            default:
                Logger.info("BCPR_Packet", "create invalid op code" + opCode);
                return null;
        }
    }

    public boolean isSuccess() {
        // Response code 1 is the only success value; codes 2 to 5 have names in
        // describeResponseCode.
        return responseCode == 1;
    }

    protected static String describeResponseCode(int rspCode) {
        switch (rspCode) {
            case 1: return "Success";
            case 2: return "OpCode_Not_Supported";
            case 3: return "Invalid_Parameter";
            case 4: return "Operation_Failed";
            case 5: return "Invalid_State";
            default: return "invalid rsp code";
        }
    }
}
