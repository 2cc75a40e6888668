/*
 * Carries the fields read back from a standard blob response by StdBlobReceiver.decodeResponse,
 * which calls the package-private constructor.
 */
package blob;

import java.util.Arrays;

/** Details of response to a standard blob request. */
public class StdBlobResponse {

    private final int requestId;
    /**
     * Has no getter and is read only by toString.
     */
    private final int sequence;
    private final int result;
    /**
     * May be empty when the response had no bytes after the result code.
     */
    private final byte[] customData;

    StdBlobResponse(int requestId, int sequence, int result, byte[] customData) {
        this.requestId = requestId;
        this.sequence = sequence;
        this.result = result;
        this.customData = customData;
    }

    public int getResult() {
        return result;
    }

    public byte[] getCustomData() {
        return customData;
    }

    public int getRequestId() {
        return requestId;
    }

    public String toString() {
        return "StdBlobRsp [reqId="
                + requestId
                + " seq="
                + sequence
                + " "
                + ResultCodes.describe(result)
                + " custom="
                + Arrays.toString(customData)
                + "]";
    }
}
