/*
 * Handles event code 0x01, which has no payload, so the constructor only sets the type id and
 * reads nothing from the decoder.
 */
package upload;

import com.ralrevio.common.codecs.Decoder;

public class UserInfoInEffectEventPacket extends UploadEventPacket {

    public UserInfoInEffectEventPacket(Decoder decoder) {
        super(DispatchPacket.USER_INFO_IN_EFFECT_EVENT);
        // no payload is decoded for this event
    }

    @Override
    public String toString() {
        return "GCUDCPE_UserInfoInEffectPacket]";
    }
}
