package model;

/**
 * Names of the workout commands a head unit sends, by code.
 */
public class RemoteWorkoutCmd {

    public static String getName(int code) {
        // Every code takes this form; for example, 5 gives "RemoteWorkoutCmd(5)".
        return "RemoteWorkoutCmd(" + code + ")";
    }

    public static String fromCode(int code) {
        return getName(code);
    }
}
