package transfer;

/**
 * Completion status of a file transfer: 0 failed, 1 stopped by the head unit, 3 complete.
 */
public class StatusCodes {

    public static String describe(int status) {
        switch (status) {
            case 0:
                return "FAILED";
            case 1:
                return "STOPPED";
            case 3:
                return "COMPLETE";
            default:
                // 2 is not listed, so it prints as "UNKNOWN(2)".
                return "UNKNOWN(" + status + ")";
        }
    }
}
