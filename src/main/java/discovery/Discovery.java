/*
 * Holds one ResultCode for each transport type from an attempt to start discovery. Callers read
 * the codes through callbackFor, which reports a missing type as HARDWARE_NOT_SUPPORTED.
 */
package discovery;

import java.util.HashMap;
import java.util.Map;

import app.connection.TransportType;

/**
 * The result of an attempt to start device discovery, per transport type.
 */
public class Discovery {

    public enum ResultCode {

        SUCCESS(0),
        HARDWARE_NOT_SUPPORTED(1),
        DISCOVERY_ALREADY_IN_PROGRESS(2),
        HARDWARE_NOT_ENABLED(3),
        FAILED(4),
        INSUFFICIENT_PERMISSIONS(5),
        LOCATION_SERVICES_DISABLED(6);

        public static final ResultCode[] allValues = values();

        private final byte code;

        ResultCode(int code) {
            this.code = (byte) code;
        }

        /**
         * @return the ResultCode that has this code
         */
        public static ResultCode fromCode(int code) {
            for (ResultCode result : allValues) {
                if (result.code == code)
                    return result;
            }
            // Returns null for an unknown code, for example 7, since the constants use only 0 to
            // 6.
            return null;
        }

        public boolean isOk() {
            // Both of these results mean discovery is running, so either one counts as ok.
            return (this == SUCCESS || this == DISCOVERY_ALREADY_IN_PROGRESS);
        }

    }

    private final Map<TransportType, ResultCode> resultsByType;

    /**
     * Construct a DiscoveryResult
     */
    public Discovery() {
        resultsByType = new HashMap<>();
    }

    public Discovery(Map<TransportType, ResultCode> callbackResultsByType) {
        // The entries are copied into a map owned by this object, so later changes to the caller's
        // map do not show here.
        resultsByType = new HashMap<>();
        resultsByType.putAll(callbackResultsByType);
    }

    /**
     * Construct a DiscoveryResult with cbResultBtle for BLE and cbResultAnt for ANT+
     */
    public Discovery(ResultCode cbResultBtle, ResultCode cbResultAnt) {
        resultsByType = new HashMap<>();
        resultsByType.put(TransportType.BTLE, cbResultBtle);
        resultsByType.put(TransportType.ANT, cbResultAnt);
    }

    /**
     * @return callback result corresponding to TransportType
     */
    public ResultCode callbackFor(TransportType transportType) {
        ResultCode result = resultsByType.get(transportType);
        if (result != null)
            return result;

        // A transport with no entry, or one mapped to null, reads as HARDWARE_NOT_SUPPORTED. For
        // example, new Discovery() answers that for BTLE.
        return ResultCode.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public String toString() {
        return "DiscoveryResult [" + resultsByType + "]";
    }
}
