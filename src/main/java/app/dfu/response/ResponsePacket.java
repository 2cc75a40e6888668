package app.dfu.response;

import app.dfu.packet.Dfu4cpPacket;

/**
 * The device's answer to a DFU control point request: the op code of the request, then its
 * result code, where 1 means success.
 */
public class ResponsePacket extends Dfu4cpPacket {

    private final int requestOpCode;
    private final int resultCode;

    private ResponsePacket(int requestOpCode, int resultCode) {
        super(17);
        this.requestOpCode = requestOpCode;
        this.resultCode = resultCode;
    }

    /**
     * @return the response, or null when fewer than two bytes are given
     */
    public static ResponsePacket fromBytes(byte[] data) {
        // A null array throws NullPointerException.
        if (data.length < 2) {
            return null;
        }
        // Masking maps signed bytes to 0..255, so byte -1 becomes 255. Bytes after the second are
        // ignored.
        return new ResponsePacket(data[0] & 0xFF, data[1] & 0xFF);
    }

    public int getRequestOpCode() {
        return requestOpCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isSuccess() {
        // Only 1 counts as success; 0 and every other code are failures.
        return resultCode == 1;
    }

    @Override
    public String toString() {
        return "DFU4CPR_ResponsePacket [op=" + requestOpCode + " result=" + resultCode + "]";
    }
}
