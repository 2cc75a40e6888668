/*
 * Reply to the upload-issues request, carrying only the response code; encodeRequest builds the
 * three-byte opcode-51 request with fixed arguments 0 and 255.
 */
package upload;

import app.codec.BinaryEncoder;

public class UploadIssuesResponsePacket extends ResponsePacket {

    protected UploadIssuesResponsePacket(int responseCode) {
        super(DispatchPacket.UPLOAD_ISSUES_RESPONSE, responseCode);
    }

    public static byte[] encodeRequest() {
        BinaryEncoder empty = new BinaryEncoder();
        empty.writeUint8(51);
        empty.writeUint8(0);
        empty.writeUint8(255);
        return empty.toByteArray();
    }

    public static byte getListOpCode() {
        return 52;
    }

    @Override
    public String toString() {
        return "GCUDCPR_UploadIssuesPacket []";
    }

}
