package types;

/**
 * Result code in a Wi-Fi response: 0 for success, 1 for failure.
 */
public enum ConnectResult {
    SUCCESS(0),
    FAILED(1);

    /**
     * @return the result for code, or null if the code is unknown
     */
    public static ConnectResult fromCode(int code) {
        // Codes other than 0 and 1 give null, which callers must handle.
        for (ConnectResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return null;
    }

    private final int code;

    ConnectResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
