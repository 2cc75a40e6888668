/*
 * Holds one check: whether a given state value equals 2.
 */
package broadcast;

public class StatusCodes {
    public static boolean isStateTwo(int newState) {
        return newState == 2;
    }
}
