package model;

/**
 * Names of the results of a remote workout command, by code: 0 is OK.
 */
public class RemoteCmdResult {

    public static String fromCode(int code) {
        // Example: 3 gives "FAILED(3)".
        return code == 0 ? "OK" : "FAILED(" + code + ")";
    }
}
