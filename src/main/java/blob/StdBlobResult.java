/*
 * Names the result code sent back for a blob request, with shared instances for OK, RETRY and
 * ERROR.
 */
package blob;

import java.util.Arrays;

/** Result of handling a standard blob request. */
public class StdBlobResult {

    public static final StdBlobResult OK = new StdBlobResult(0);

    public static final StdBlobResult ERROR = new StdBlobResult(3);

    public static final StdBlobResult RETRY = new StdBlobResult(2);

    private final int code;

    private final byte[] customData;

    public StdBlobResult(int code) {
        this.code = code;
        // Always null here, so encodeResponse writes no bytes after the result code.
        this.customData = null;
    }

    public byte[] getCustomData() {
        return customData;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        // Success is decided by ResultCodes from the numeric code, not by comparing with OK.
        return ResultCodes.isSuccess(code);
    }

    @Override
    public String toString() {
        return "StdBlobResult [" + ResultCodes.describe(code) + " custom=" + Arrays.toString(customData) + "]";
    }
}
