/*
 * Response to request code 0x47; on success it reads a four-byte unsigned dump size.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class DumpAllStoragePacket extends TxcpResponsePacket {

    private final long dumpSizeBytes;

    public DumpAllStoragePacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x76, rspCode);

        if (isSuccess()) {
            dumpSizeBytes = decoder.readUnsignedInt();
        } else {
            // -1 marks a failed response; an unsigned four-byte value held in a long is never
            // negative.
            dumpSizeBytes = -1;
        }
    }

    @Override
    public String toString() {
        return "TXCPR_DumpAllStoragePacket [" + "dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + getResponseCode()
                + "]";
    }

}
