/*
 * Read-only settings for a GATT connection: whether to auto-connect, when to refresh the cache,
 * whether bonding is required, and the MTU to request. getMtuSize includes the 3-byte header that
 * BaseGattCallback subtracts, so 23 yields 20-byte packets. RefreshMode pairs each mode with an
 * integer code and can be looked up by that code.
 */
package app.ble.gatt;

public interface GattOptions {

    enum RefreshMode {
        NEVER (0),
        REFRESH_ON_DFU_IMMINENT_DISCONNECT (1),
        REFRESH_EVERY_DISCONNECT(2);

        /**
         * Cached once, because values() builds a new array on every call.
         */
        public final static RefreshMode modes[] = RefreshMode.values();
        /**
         * A linear scan over the three modes. Unknown codes return null: fromCode(1) is
         * REFRESH_ON_DFU_IMMINENT_DISCONNECT, while fromCode(5) is null.
         */
        public static RefreshMode fromCode(int code) {
            for (RefreshMode m: modes){
                if (m.code == code){
                    return m;
                }
            }
            return null;
        }

        /**
         * Replaces null with the caller's default: fromCodeOrDefault(7, NEVER) returns NEVER.
         */
        public static RefreshMode fromCodeOrDefault(int code, RefreshMode dflt) {
            RefreshMode mode = fromCode(code);
            if (mode != null) {
                return mode;
            }
            return dflt;
        }

        private RefreshMode(int code) {
            this.code = code;
        }

        private final int code;
        public int getCode(){
            return code;
        }
    }

    boolean isAutoConnect();
    RefreshMode getRefreshMode();
    boolean isBondingRequired();

    /**
     * Requested MTU size (packet size + header size)
     * @return The MTU size to be requested.
     */
    int getMtuSize();
}
