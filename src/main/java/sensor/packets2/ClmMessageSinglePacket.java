/*
 * Wraps a single CLM message as packet 317 and takes every byte left in the decoder as its
 * payload.
 */
package sensor.packets2;

import com.ralrevio.common.codecs.Decoder;

import app.logging.StringFormats;

/**
 * A packet carrying a single CLM message.
 */
public class ClmMessageSinglePacket extends WsdPacket {

    private final byte[] payload;

    protected ClmMessageSinglePacket(Decoder decoder) {
        super(317);
        // Reads the rest of the decoder, so nothing after the payload can be read from it.
        payload = decoder.readRemainingBytes();
    }

    /**
     * @return the payload
     */
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "WSD_ClmMessageSinglePacket [" + StringFormats.formatFirstBytes(payload) + "]";
    }

}
