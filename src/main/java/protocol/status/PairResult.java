/*
 * Maps integer pair result codes to constants through a SparseArray that is filled once when the
 * enum loads. fromCode returns null for any other code.
 */
package protocol.status;

import android.util.SparseArray;

public enum PairResult {
    
    NOT_FOUND(1),
    OK(0);
    
    public static final PairResult[] allValues = values();

    private static SparseArray<PairResult> byCode = new SparseArray<PairResult>();
    
    static {
        for (PairResult pairResult : allValues) {
            if (byCode.indexOfKey(pairResult.code) >= 0) {
                // A duplicate code stops class loading here, so one constant can never hide
                // another in the lookup.
                throw new AssertionError("Non unique code");
            }
            
            byCode.put(pairResult.code, pairResult);
        }
    }
    
    private final int code;
    
    private PairResult(int code) {
        this.code = code;
    }
    
    public static PairResult fromCode(int code) {
        return byCode.get(code);
    }
}
