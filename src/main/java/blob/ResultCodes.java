/*
 * Gives a name to each blob result code and separates success from every other code.
 */
package blob;

/**
 * Result codes of standard blob responses: 0 OK, 1 accepted, 2 retry, 3 error.
 */
public class ResultCodes {

    public static final int OK = 0;

    public static final int ACCEPTED = 1;

    public static final int RETRY = 2;

    public static final int ERROR = 3;

    public static boolean isSuccess(int code) {
        // Only OK counts as success; ACCEPTED and RETRY both return false.
        return code == OK;
    }

    public static String describe(int code) {
        switch (code) {
            case OK:
                return "OK";
            case ACCEPTED:
                return "ACCEPTED";
            case RETRY:
                return "RETRY";
            case ERROR:
                return "ERROR";
            default:
                // Codes outside 0 to 3 still get a name; for example, 7 gives UNKNOWN(7).
                return "UNKNOWN(" + code + ")";
        }
    }

    public static String toString(int code) {
        // This is a static method with an int parameter, so it overloads Object.toString rather
        // than overriding it.
        return describe(code);
    }
}
