/*
 * Maps the response status codes 0, 1, 2 and 4 to constants through a SparseArray that is filled
 * when the enum loads, and treats only OK as success.
 */
package protocol.status;

import android.util.SparseArray;

public enum ResponseStatus {
    
    DECODING_ERROR(2),
    OK(0),
    OUT_OF_SEQUENCE(1),
    REJECTED(4);

    private static final ResponseStatus[] allValues = values();
    
    private static SparseArray<ResponseStatus> byCode = new SparseArray<ResponseStatus>();
    
    static {
        for (ResponseStatus ResponseStatus : allValues) {
            if (byCode.indexOfKey(ResponseStatus.code) >= 0)
                throw new AssertionError("Non unique code");
            
            byCode.put(ResponseStatus.code, ResponseStatus);
        }
    }

    private final byte code;
    
    private ResponseStatus(int code) {
        this.code = (byte) code;
    }
    
    public static ResponseStatus fromCode(int code) {
        // The stored byte is widened to an int key, so the lookup works by int value. A code of 3,
        // or any other unlisted code, returns null.
        return byCode.get(code);
    }

    public boolean isOk() {
        return (this == OK);
    }

}
